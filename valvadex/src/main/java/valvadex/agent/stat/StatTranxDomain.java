/*
 * Counts transactions per domain and URL-hash pair, each keyed by an I2 that maps to a TimeCount;
 * callers update that TimeCount through getService. send flattens the table into parallel columns
 * of a StatGeneralPack with id "dom" and empties it; clear only empties it. Both are driven by the
 * TimingSender thread.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.var.I2;
import valvadex.util.IntList;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;

public class StatTranxDomain {

	private static StatTranxDomain instance;

	public synchronized static StatTranxDomain getInstance() {
		if (instance == null) {
			instance = new StatTranxDomain();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 7000;
	private final LinkedMap<I2, TimeCount> table = new LinkedMap<I2, TimeCount>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected TimeCount create(I2 key) {
			// Once the table holds its configured maximum, no counter is created for a new pair.
			if (isFull()) {
				return null;
			}
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxDomain(){
		Configure conf = Configure.getInstance();
		// The configured limit replaces the constant cap of 7000, and the observer reapplies it on
		// configuration change.
		table.setMax(conf.stat_domain_max_count);
		ConfObserver.add("StatTranxDomain", new Runnable() {
			public void run() {
				table.setMax(conf.stat_domain_max_count);
			}
		});
	}
	
	public TimeCount getService(int domain, int hash) {
		return table.intern(new I2(domain, hash));
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			// Each entry appends once to every list, so index i of all five columns describes the
			// same pair; e.g. key (3, 100) with count 5 gives domain[0]=3, url[0]=100, count[0]=5.
			IntList domain = new IntList(table.size());
			IntList url = new IntList(table.size());
			IntList count = new IntList(table.size());
			IntList error = new IntList(table.size());
			LongList time = new LongList(table.size());

			java.util.Enumeration<LinkedMap.LinkedEntry<I2, TimeCount>> en = table.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<I2, TimeCount> ent = en.nextElement();
				I2 k = ent.getKey();
				TimeCount v = ent.getValue();

				domain.add(k.v1);
				url.add(k.v2);
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			// Cleared after the copy so the next interval starts with empty counters.
			table.clear();

			StatGeneralPack out = new StatGeneralPack();
			out.put("domain", domain);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);
			out.id = "dom";
			out.time = now;

			DataPackSender.send(out);
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear(){
		table.clear();
	}	
	
	private TimingSender timer = TimingSender.getInstance();
}
