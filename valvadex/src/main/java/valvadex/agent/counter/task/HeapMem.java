/*
 * Puts total and used heap in KB, the pending-finalization count and PermGen/Metaspace usage into
 * each counter pack. It raises a heap alert when usage stays at or above heap_event_percent for
 * heap_event_duration.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;

public class HeapMem implements ICounterTask {
	MemoryPoolMXBean permGenBean;
	MemoryMXBean membean;

	public HeapMem() {
		try {
			membean = ManagementFactory.getMemoryMXBean();
			for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
				String n = bean.getName().toUpperCase();
				// The first pool whose upper-cased name contains either marker is kept; if none
				// matches, heap_perm is never set.
				if (n.indexOf("PERM GEN") >= 0 || n.indexOf("METASPACE") >= 0) {
					permGenBean = bean;
					break;
				}
			}
		} catch (Throwable e) {
		}
	}

	Configure conf = Configure.getInstance();
	static long last_over_start = System.currentTimeMillis();// prevent from
																// alert on
																// boot

	public void process(CounterPack1 p) {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long used = total - free;
		long now = System.currentTimeMillis();
		p.heap_tot = (int) (total / 1024L);
		p.heap_use = (int) (used / 1024L);
		try {
			if (conf.heap_event_enabled && total > 0) {
				float rate = used * 100.0f / total;
				if (rate >= conf.heap_event_percent) {
					if (last_over_start == 0) {
						last_over_start = now;
					}
				} else {
					last_over_start = 0;
				}
				// With percent 90 and duration 60000, usage first seen at 95% at time t opens the
				// window. A tick still over at t+60000 alerts and clears the window, so alerts
				// recur at most once per window while usage stays high, and any tick below resets
				// it.
				if (last_over_start > 0 && now - last_over_start >= conf.heap_event_duration) {
					Alert.heapRate(rate);
					last_over_start = 0;
				}
			}
			p.heap_pending_finalization = membean.getObjectPendingFinalizationCount();

			if (permGenBean != null) {
				MemoryUsage usage = permGenBean.getUsage();
				used = usage.getUsed();
				p.heap_perm = (int) (used / 1024L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
