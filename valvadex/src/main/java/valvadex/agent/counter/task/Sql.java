/*
 * Copies the SQL call and fetch totals into the counter pack, and taking the bucket resets the
 * meter, so each pack covers one interval only.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;

public class Sql implements ICounterTask {
	public void process(CounterPack1 p) {
		MeterSQL.Bucket b = MeterSQL.getInstance().getAndResetBucket();
		p.sql_count = b.count;
		p.sql_error = b.error;
		p.sql_time = b.time;
		p.sql_fetch_count = b.fetch_count;
		p.sql_fetch_time = b.fetch_time;
	}
}
