package valvadex.agent.trace;

import valvadex.lang.step.SqlStepX;

/**
 * The rows read from one result set of a traced statement, until it closes or the transaction
 * ends. Times are the context's elapsed times.
 */
public class ResultStat {
	public final Object rs;
	public final SqlStepX step;
	public final int start_time;
	public int last_time;
	public int count;

	public ResultStat(Object rs, SqlStepX step, int start_time) {
		this.rs = rs;
		this.step = step;
		this.start_time = start_time;
		this.last_time = start_time;
	}
}
