package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Context hand-off for the task hooks (FutureTaskASM, RunnableTaskASM).
 */
public class TraceFutureTask {
	/**
	 * The field the task hooks add to task classes: the context of the request that created the
	 * task.
	 */
	public static final String CTX_FIELD = "__valvadex_ctx__";

	private static final String TEXT = "TaskThread";
	private static final int TEXT_HASH = HashUtil.hash(TEXT);

	/**
	 * Attaches a live context to the running thread and marks the thread's name in its profile.
	 */
	public static void attach(TraceContext ctx) {
		try {
			if (ctx == null || ctx.closed || TraceContextManager.getLocalContext() == ctx)
				return;
			TraceContextManager.attach(ctx);
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = TEXT_HASH;
			step.desc = Thread.currentThread().getName();
			DataTextAgent.MESSAGE.add(TEXT_HASH, TEXT);
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}
}
