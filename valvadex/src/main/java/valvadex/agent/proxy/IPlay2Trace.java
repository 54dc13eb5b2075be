package valvadex.agent.proxy;

import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;

/**
 * Reads a Play request into a context, and hands back the action's result so that post.post()
 * runs once the result is ready. Implemented by valvadex.xtra.play2.Play2Trace.
 */
public interface IPlay2Trace {
	void start(TraceContext ctx, Object req);

	Object end(TraceContext ctx, Object result, PrePost post);
}
