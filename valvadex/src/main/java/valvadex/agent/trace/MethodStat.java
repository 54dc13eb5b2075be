/*
 * Accumulates call count, error count and total milliseconds per registered method in a fixed
 * 1000-slot table. add hands out the next slot index; start pairs that index with a start time,
 * and end adds the elapsed time to the slot. getEntry reads the table out as parallel column
 * lists.
 */
package valvadex.agent.trace;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringUtil;

public class MethodStat {

	static class Ctx {
		private long time;
		private long count;
		private int hash;
		private String name;
		private long error;

		public Ctx(int hash, String name) {
			this.hash = hash;
			this.name = name;
		}

	}

	private static Ctx[] table = new Ctx[1000];
	private static int size = 0;

	public static synchronized int add(int hash, String name) {
		if (size >= table.length) {
			return -1;
		}
		int x = size;
		table[x] = new Ctx(hash, name);
		size++;
		return x;
	}

	static class TIME {
		int inx;
		long stime;

		public TIME(int inx, long stime) {
			this.inx = inx;
			this.stime = stime;

		}
	}

	public static Object start(int inx) {
		return new TIME(inx, System.currentTimeMillis());
	}

	public static void end(Object stat, Throwable thr) {
		try {
			TIME t = (TIME) stat;
			// A -1 index from a full table, or a token not made by start, throws here and the
			// catch drops the sample uncounted.
			Ctx x = table[t.inx];
			synchronized (x) {
				x.count++;
				x.time += System.currentTimeMillis() - t.stime;
				if (thr != null) {
					x.error++;
				}
			}
		} catch (Throwable e) {
		}
	}

	public static MapValue getEntry(int startIndex, int max, String filter) {
		if (max <= 0) {
			max = 100;
		}
		if (StringUtil.isEmpty(filter))
			filter = null;
		MapValue m = new MapValue();
		ListValue index = m.newList("index");
		ListValue hash = m.newList("hash");
		ListValue name = m.newList("name");
		ListValue count = m.newList("count");
		ListValue error = m.newList("error");
		ListValue timeavg = m.newList("time_avg");
		ListValue timesum = m.newList("time_sum");

		int len = size;
		// Only matched rows count toward max; e.g. startIndex 0, max 2 and filter Dao scan until
		// two names containing Dao are found.
		for (int i = startIndex; hash.size() < max && i < len; i++) {
			Ctx x = table[i];
			if (filter != null)
				if (x.name.indexOf(filter) < 0)
					continue;
			index.add(i);
			hash.add(x.hash);
			name.add(x.name);
			count.add(x.count);
			error.add(x.error);
			// Integer average: time 250 over count 3 gives 83, and a never-called slot gives 0.
			timeavg.add(x.count == 0 ? 0 : (x.time / x.count));
			timesum.add(x.time);
		}
		return m;
	}

}
