package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.IProfileCollector;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ErrorRec;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.step.Step;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.LongKeyLinkedMap;

/**
 * Counts errors per (error, service, hash) for the five-minute statistics, and sends a snapshot
 * of the first occurrence of each error in the period.
 */
public class StatError {

	private static StatError instance;

	public synchronized static StatError getInstance() {
		if (instance == null) {
			instance = new StatError();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 1000;
	/** When full, create returns null and a new key is not counted. */
	final LinkedMap<StatHttpc.Key, ErrorRec> table = new LinkedMap<StatHttpc.Key, ErrorRec>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected ErrorRec create(StatHttpc.Key key) {
			if (isFull()) {
				return null;
			}
			ErrorRec r = new ErrorRec();
			r.error = key.a;
			r.service = BitUtil.getHigh(key.b);
			r.hash = BitUtil.getLow(key.b);
			return r;
		}
	}.setMax(TABLE_MAX_SIZE);

	/** Snapshot seq per error id sent in this period; the oldest drop out past the limit. */
	private final LongKeyLinkedMap<Long> snaps = new LongKeyLinkedMap<Long>().setMax(TABLE_MAX_SIZE);

	protected Configure conf = Configure.getInstance();

	public StatError() {
		setMax();
		ConfObserver.add("StatError", new Runnable() {
			public void run() {
				setMax();
			}
		});
	}

	private void setMax() {
		table.setMax(conf.stat_error_max_count);
		snaps.setMax(conf.stat_error_max_count);
	}

	public long addError(Throwable thr, String message, int service, IProfileCollector profile, byte type, int hash) {
		return addError(thr, message, service, profile == null ? null : profile.getStep4Error(), type, hash);
	}

	/**
	 * Returns the error id: the hashes of the class name (high) and the message (low), both
	 * registered as ERROR texts. type: 0 socket/other, 1 service, 2 sql, 3 method, 4 httpc.
	 */
	public long addError(Throwable thr, String message, int service, Step[] steps, byte type, int hash) {
		String name = thr.getClass().getName();
		int nameHash = HashUtil.hash(name);
		DataTextAgent.ERROR.add(nameHash, name);
		int msgHash = 0;
		if (message != null) {
			msgHash = HashUtil.hash(message);
			DataTextAgent.ERROR.add(msgHash, message);
		}
		long error = BitUtil.composite(nameHash, msgHash);

		ErrorSnapPack1 snap = null;
		synchronized (table) {
			Long seq = snaps.get(error);
			if (seq == null && conf.error_snap_enabled) {
				seq = KeyGen.next();
				snaps.put(error, seq);
				snap = new ErrorSnapPack1();
				snap.seq = seq;
			}
			ErrorRec r = table.intern(new StatHttpc.Key(error, BitUtil.composite(service, hash)));
			if (r != null) {
				r.type = type;
				r.count++;
				if (seq != null)
					r.snap_seq = seq;
			}
		}
		if (snap != null) {
			snap.service = service;
			snap.hash = hash;
			snap.error = error;
			snap.type = type;
			snap.steps = steps == null ? null : Step.toBytes(steps);
			snap.stack = stack(thr, conf.trace_error_callstack_depth);
			DataPackSender.send(snap);
		}
		return error;
	}

	private static String stack(Throwable thr, int depth) {
		StringBuilder sb = new StringBuilder(thr.toString());
		StackTraceElement[] st = thr.getStackTrace();
		for (int i = 0; i < st.length && i < depth; i++) {
			sb.append("\n\tat ").append(st[i]);
		}
		return sb.toString();
	}

	protected void send(long now) {
		try {
			List<ErrorRec> out = new ArrayList<ErrorRec>(table.size());
			synchronized (table) {
				// a new period: each error may send one snapshot again
				snaps.clear();
				Enumeration<ErrorRec> en = table.values();
				while (en.hasMoreElements()) {
					out.add(en.nextElement());
				}
				table.clear();
			}
			if (out.size() == 0)
				return;
			StatErrorPack p = new StatErrorPack().setRecords(out);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A202", 10, e.toString());
		}
	}

	protected void clear() {
		synchronized (table) {
			snaps.clear();
			table.clear();
		}
	}

	private TimingSender timer = TimingSender.getInstance();
}
