package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.proxy.Play2TraceFactory;

/**
 * Play actions (HttpPlay2CV): the transaction starts when the action is called, leaves the thread
 * when it returns, and ends when its result is ready (PrePost.post) or when it throws. The
 * request is read by the Play2Trace that the host loader of the request's (Play) class sees.
 */
public class TracePlay2 {
	private static Configure conf = Configure.getInstance();

	public static Object start(Object req) {
		try {
			// a nested action (Action.Simple delegates) belongs to the outer one's transaction
			if (conf.transaction_enabled == false || req == null || TraceContextManager.getLocalContext() != null)
				return null;
			IPlay2Trace trace = Play2TraceFactory.create(req.getClass().getClassLoader());
			if (trace == null)
				return null;
			TraceContext ctx = TraceMain.newContext();
			ctx.is_async_ctx = true;
			trace.start(ctx, req);
			if (ctx.service_name == null || conf.trace_ignore_url_set.contains(ctx.service_hash)
					|| (conf._is_trace_ignore_url_prefix && ctx.service_name.startsWith(conf.trace_ignore_url_prefix)))
				return null;
			TraceContextManager.startAsync(ctx);
			return new TraceHttpc.Stat(ctx, req, null);
		} catch (Throwable t) {
			Logger.println("A136", 10, "play2 start", t);
			return null;
		}
	}

	/** Returns what the action returns: the result, or a promise that ends the transaction. */
	public static Object end(Object stat, Object result) {
		if (stat == null)
			return result;
		TraceHttpc.Stat s = (TraceHttpc.Stat) stat;
		try {
			TraceContextManager.endLocalThreading(s.ctx);
			return Play2TraceFactory.create(s.req.getClass().getClassLoader()).end(s.ctx, result, new PrePost(s.ctx));
		} catch (Throwable t) {
			Logger.println("A137", 10, "play2 end", t);
			return result;
		}
	}

	public static void endThrow(TraceHttpc.Stat stat, Throwable thr) {
		if (stat != null)
			TraceMain.endTx(stat.ctx, thr, false);
	}
}
