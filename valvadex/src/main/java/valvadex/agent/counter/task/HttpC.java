/*
 * Copies the outgoing HTTP call totals into the counter pack, and swapping in an empty bucket
 * starts each interval from zero.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.lang.pack.CounterPack1;

public class HttpC implements ICounterTask {
	public void process(CounterPack1 p) {
		MeterHTTPC.Bucket b = MeterHTTPC.getInstance().getAndResetBucket();
		p.httpc_count = b.count;
		p.httpc_error = b.error;
		p.httpc_time = b.time;
	}
}
