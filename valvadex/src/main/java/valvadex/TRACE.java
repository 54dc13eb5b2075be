/*
 * Gives instrumented or application code access to the current thread's trace context. get reads
 * the context, jump detaches it so it can be carried to another thread, and set attaches it there.
 * The profile methods append a message step to a context, and start/end bracket an HTTP service
 * call through TraceMain.
 */
package valvadex;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TRACE {
	/**
	 * @return TraceContext
	 */
	public static Object get() {
		return TraceContextManager.getLocalContext();
	}

	/**
	 * @return TraceContext
	 */
	public static Object jump() {
		// The context is read before detaching, so the caller gets the one this thread held, or
		// null if it had none.
		TraceContext ctx = TraceContextManager.getLocalContext();
		TraceContextManager.detach();
		return ctx;
	}

	public static void set(Object ctxObj) {
		TraceContext ctx = (TraceContext) ctxObj;
		// The context records the adopting thread before it becomes that thread's local context.
		ctx.thread = Thread.currentThread();
		TraceContextManager.attach(ctx);
	}

	public static void profile(String title, String message, int elapsed, int value) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			// The step stores only the title's hash; the title text is registered under that hash
			// in the message table.
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}

	}

	public static void profile(Object ctxObj, String title, String message, int elapsed, int value) {
		if (ctxObj != null) {
			TraceContext ctx = (TraceContext) ctxObj;
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	public static Object start(Object req, Object res) {
		return TraceMain.startHttpService(req, res);
	}

	public static void end(Object stat, Throwable thr) {
		TraceMain.endHttpService(stat, thr);
	}
}
