package valvadex.agent.trace;

/**
 * Given to IPlay2Trace.end with a Play action's result: post() ends the transaction once the
 * result is ready.
 */
public class PrePost {
	private final TraceContext ctx;

	PrePost(TraceContext ctx) {
		this.ctx = ctx;
	}

	public void post() {
		TraceMain.endTx(ctx, null, false);
	}
}
