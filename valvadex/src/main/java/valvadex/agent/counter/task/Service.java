/*
 * Moves the service bucket from MeterService into each counter pack, and keeps a short history to
 * report TPS and response time averaged over the last 30 seconds. Unless in BSM mode it also sends
 * the realtime hit map, and it runs AddHocReqMapManager each period.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.AddHocReqMapManager;
import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.LongKeyLinkedMap;

public class Service implements ICounterTask {

	public Service() {
		MeterService.getInstance();
	}

	class Item {
		double tps;
		double rtime;

		public Item(double tps, double rtime) {
			this.tps = tps;
			this.rtime = rtime;
		}
	}

	/**
	 * Holds at most 6 per-period entries, keyed by pack time.
	 */
	LongKeyLinkedMap<Item> avg30 = new LongKeyLinkedMap<Item>(11, 1.0f).setMax(6);
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		MeterService.Bucket b = MeterService.getInstance().getAndResetBucket();
		p.service_count = b.count;
		p.service_time = b.timesum;
		p.service_error = b.error;

		if (p.duration > 0) {
			if (b.count <= 0) {
				// Idle periods are stored as zeros, so they lower the 30-second averages.
				avg30.put(p.time, new Item(0, 0));
			} else {
				// For example, count 50, timesum 1000 and duration 5 give tps 10 and rtime 20.
				avg30.put(p.time, new Item((double) b.count / p.duration, (double) b.timesum / b.count));
			}
			calcTpsResp(p, p.time - 30000);
		}
		if (Configure.MODE_BSM == false) {
			// realtime code map
			b.hitmap.time = p.time;
			DataPackSender.send(b.hitmap);
		}
		AddHocReqMapManager.process();
	}

	private void calcTpsResp(CounterPack1 p, long basetime) {
		double t = 0;
		double r = 0;
		int c = 0;
		Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<Item>> en = avg30.entries();
		while (en.hasMoreElements()) {
			LongKeyLinkedMap.LongKeyLinkedEntry<Item> e = en.nextElement();
			if (e.getKey() >= basetime) {
				c++;
				t += e.getValue().tps;
				r += e.getValue().rtime;
			}
		}
		// This is an unweighted mean of the per-period values; with no entries in range, p.tps and
		// p.resp_time keep whatever they held.
		if (c > 0) {
			p.tps = (float) (t / c);
			p.resp_time = (int) (r / c);
		}
	}
}
