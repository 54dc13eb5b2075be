/*
 * Accumulates, per outgoing HTTP target and calling service, the call count, the elapsed-time sum
 * and maximum, and the error count, and ships them as one StatHttpcPack per send. addHttpcTime
 * interns a record under the table lock and updates it. send copies every record out under the
 * same lock, clears the table and sends the copy, so consecutive packs never overlap. The table's
 * size limit follows stat_httpc_max_count and is reapplied whenever the configuration changes.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.util.BitUtil;
import valvadex.util.LinkedMap;

public class StatHttpc {

	private static StatHttpc instance;

	public synchronized static StatHttpc getInstance() {
		if (instance == null) {
			instance = new StatHttpc();
		}
		return instance;
	}

	/** Table key of two longs; StatError uses it too. */
	static final class Key {
		final long a, b;

		Key(long a, long b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public int hashCode() {
			// Mixes both longs so that keys that are equal by equals also hash alike, as the table
			// needs; e.g. a=1 and b=2 give 1*31+2 = 33.
			return Long.hashCode(a) * 31 + Long.hashCode(b);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).a == a && ((Key) o).b == b;
		}
	}

	private final int TABLE_MAX_SIZE = 5000;
	/**
	 * Keyed by (url, host) and (service, port). When full, create returns null: a new call target
	 * is dropped while the ones present keep counting.
	 */
	final LinkedMap<Key, HttpcRec> table = new LinkedMap<Key, HttpcRec>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected HttpcRec create(Key key) {
			if (isFull()) {
				return null;
			}
			HttpcRec r = new HttpcRec();
			r.url = BitUtil.getHigh(key.a);
			r.host = BitUtil.getLow(key.a);
			r.service = BitUtil.getHigh(key.b);
			r.port = BitUtil.getLow(key.b);
			return r;
		}
	}.setMax(TABLE_MAX_SIZE);

	protected Configure conf = Configure.getInstance();

	public StatHttpc() {
		// The configured limit replaces the built-in 5000 at once, and the observer below keeps it
		// current after every reload.
		table.setMax(conf.stat_httpc_max_count);
		ConfObserver.add("StatHttpc", new Runnable() {
			public void run() {
				table.setMax(conf.stat_httpc_max_count);
			}
		});
	}

	/** The calling service is part of the key only with stat_tx2httpc_enabled. */
	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
		if (!conf.stat_tx2httpc_enabled)
			service = 0;
		synchronized (table) {
			// intern returns the record already present or the one create builds, and null once
			// the table is full.
			HttpcRec r = table.intern(new Key(BitUtil.composite(url, host), BitUtil.composite(service, port)));
			if (r == null)
				return;
			r.count_total++;
			r.time_sum += elapsed;
			r.time_max = Math.max(r.time_max, elapsed);
			if (error)
				r.count_error++;
		}
	}

	protected void send(long now) {
		// This check runs without the lock, so an empty table skips building a pack; a record
		// added right after waits for the next send.
		if (table.size() == 0)
			return;
		try {
			List<HttpcRec> out = new ArrayList<HttpcRec>(table.size());
			synchronized (table) {
				Enumeration<HttpcRec> en = table.values();
				while (en.hasMoreElements()) {
					out.add(en.nextElement());
				}
				// each pack carries only the counts since the previous send
				table.clear();
			}
			StatHttpcPack p = new StatHttpcPack().setRecords(out);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A201", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	private TimingSender timer = TimingSender.getInstance();
}
