/*
 * Tracks recently seen user ids with their last-seen time in a bounded map and estimates how many
 * users were active within the think time. add and addActive record ids, and getRealtimeUsers
 * removes idle entries and feeds the rest into a HyperLogLog. main is a timing harness.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.KeyGen;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.cardinality.HyperLogLog;

public class MeterUsers {
	private static final int MAX_USERS = 70000;
	/**
	 * Holds at most 70000 user ids.
	 */
	protected static LongLongLinkedMap users = new LongLongLinkedMap(1001, (float) 1.0).setMax(MAX_USERS);
	static Configure conf = Configure.getInstance();

	public static void add(long userid) {

		// Id 0 is ignored, and so is every id when realtime users are disabled.
		if (userid == 0) {
			return;
		}
		if (!conf.realtime_user_enabled) {
			return;
		}

		users.putLast(userid, System.currentTimeMillis());
	}

	public static void addActive(long userid) {
		if (userid == 0) {
			return;
		}
		if (!conf.realtime_user_enabled) {
			return;
		}
		users.put(userid, System.currentTimeMillis());
	}

	/**
	 * Users whose last-seen time is older than realtime_user_thinktime_max are removed, and the
	 * rest are counted. With a 300000 ms think time, a user last seen 400000 ms ago is dropped. An
	 * empty map returns an empty estimator.
	 */
	public synchronized static HyperLogLog getRealtimeUsers() {
		long max_think_time = conf.realtime_user_thinktime_max;
		long now = System.currentTimeMillis();

		HyperLogLog loglog = new HyperLogLog();
		if (users.size() == 0) {
			return loglog;
		}
		try {
			LongLongLinkedMap.LongLongLinkedEntry e;
			for (Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries(); en.hasMoreElements();) {
				e = en.nextElement();
				// users idle longer than the think time are dropped
				if (now - e.getValue() > max_think_time) {
					users.remove(e.getKey());
				} else {
					loglog.offer(e.getKey());
				}
			}
		} catch (Throwable t) {
			Logger.println("A211", 10, "METER-USERS " + t);
		}
		return loglog;
	}

	/**
	 * Adds 100000 ids, more than the 70000 limit, then prints the milliseconds of thread CPU used
	 * by 100 further adds and by one estimate, followed by the estimated user count.
	 */
	public static void main(String[] args) throws InterruptedException {
		for (int i = 1; i <= 100000; i++) {
			add(KeyGen.next());
		}
		long cpu1 = SysJMX.getCurrentThreadCPUnano();
		for (int i = 1; i <= 100; i++) {
			add(KeyGen.next());
		}
		long cpu2 = SysJMX.getCurrentThreadCPUnano();
		HyperLogLog log = getRealtimeUsers();
		long cpu3 = SysJMX.getCurrentThreadCPUnano();

		Thread.sleep(1000);
		System.out.println((cpu2 - cpu1) / 1000000L);
		System.out.println((cpu3 - cpu2) / 1000000L);
		System.out.println("user : " + log.cardinality());

	}
}
