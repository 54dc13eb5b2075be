/*
 * Four final references set once at construction: the live context, the HTTP step being filled,
 * the hooked call's arguments, and the helper used for that call.
 */
package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.HttpcStepX;

/** What startHttpc hands to endHttpc for one outgoing call. */
public class HttpcContext {
	public final TraceContext context;
	public final HttpcStepX step;
	public final HookArgs hookArgs;
	public final HttpcTraceHelper.IHelper helper;

	public HttpcContext(TraceContext context, HttpcStepX step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = context;
		this.step = step;
		this.hookArgs = hookArgs;
		this.helper = helper;
	}
}
