/*
 * Runs one lazily started daemon thread that wakes every debug_cpu_interval ms and checks whether
 * profiling is on. When it is, sample reads every thread's CPU time through ThreadMXBean and
 * compares it with the readings kept in prev from the previous round. When the summed difference
 * reaches debug_cpu_trigger ms, it writes the busiest threads and their stacks to a timestamped
 * file under valvadex.home/dump. run counts the files written and stops after debug_cpu_dump_count
 * of them until profiling is turned off and on again. A boot-time start stays on until its own
 * count is used up.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FormatUtil;
import valvadex.util.ThreadUtil;

/**
 * While debug_cpu_enabled (or from boot with debug_cpu_boot_start), measures per-thread CPU every
 * debug_cpu_interval ms and, when the threads used at least debug_cpu_trigger ms in the interval,
 * writes the busiest threads with their stacks to <valvadex.home>/dump/cpu-<time>.txt, at most
 * debug_cpu_dump_count files per enabling.
 */
public class CpuProfile extends Thread {

	private static CpuProfile instance;

	public static synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	private ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	// thread id -> cpu ns at the previous sample; null until the first sample after enabling
	private Map<Long, Long> prev;

	public void run() {
		Configure conf = Configure.getInstance();
		boolean boot = conf.debug_cpu_boot_start;
		boolean was = boot;
		int left = conf.debug_cpu_dump_count;
		while (true) {
			ThreadUtil.sleep(conf.debug_cpu_interval);
			boolean on = conf.debug_cpu_enabled || boot;
			// A change from off to on restores the full file budget. For example, with a count of
			// 3, after three files nothing more is written until profiling is disabled and enabled
			// again.
			if (on && !was) {
				left = conf.debug_cpu_dump_count;
			}
			was = on;
			if (!on || left <= 0) {
				// Clearing prev makes the first sample after re-enabling record only a baseline,
				// so CPU used while profiling was off is never counted as one interval.
				prev = null;
				continue;
			}
			try {
				// Only a sample that wrote a file uses up the budget. When the budget runs out,
				// boot is cleared, and from then on only debug_cpu_enabled keeps profiling on.
				if (sample(conf) && --left <= 0) {
					boot = false;
				}
			} catch (Throwable t) {
				Logger.println("A906", 10, t);
			}
		}
	}

	private boolean sample(Configure conf) throws Exception {
		Map<Long, Long> now = new HashMap<Long, Long>();
		final Map<Long, Long> delta = new HashMap<Long, Long>();
		long total = 0;
		for (long id : tmx.getAllThreadIds()) {
			long cpu = tmx.getThreadCpuTime(id);
			// getThreadCpuTime returns -1 for a thread that has ended or when CPU time measurement
			// is off, so such threads are skipped.
			if (cpu < 0)
				continue;
			now.put(id, cpu);
			if (prev != null) {
				Long p = prev.get(id);
				// A thread missing from prev started during the interval, so all of its CPU time
				// counts. For example, a previous reading of 5,000,000 ns and a current one of
				// 12,000,000 ns give 7,000,000.
				long d = p == null ? cpu : cpu - p;
				delta.put(id, d);
				total += d;
			}
		}
		boolean first = prev == null;
		prev = now;
		// Converts ns to ms. For example, 250,000,000 ns becomes 250, which writes a file when
		// debug_cpu_trigger is 250 or less.
		total /= 1000000L;
		if (first || total < conf.debug_cpu_trigger)
			return false;

		List<Long> ids = new ArrayList<Long>(delta.keySet());
		// Sorts in descending order of delta, so the busiest threads are written first.
		Collections.sort(ids, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				return delta.get(b).compareTo(delta.get(a));
			}
		});
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		dir.mkdirs();
		File file = new File(dir, "cpu-" + FormatUtil.print(new Date(), "yyyyMMdd-HHmmss") + ".txt");
		PrintWriter out = new PrintWriter(new FileWriter(file));
		try {
			out.println("process cpu " + total + "ms in " + conf.debug_cpu_interval + "ms");
			for (int i = 0; i < ids.size() && i < conf.debug_cpu_dump_thread_count; i++) {
				// A depth of Integer.MAX_VALUE asks for the whole stack. The result is null when
				// the thread ended after its id was read.
				ThreadInfo ti = tmx.getThreadInfo(ids.get(i), Integer.MAX_VALUE);
				if (ti == null)
					continue;
				out.println();
				out.println(ti.getThreadName() + " id=" + ti.getThreadId() + " cpu=" + delta.get(ids.get(i)) / 1000000L
						+ "ms " + ti.getThreadState());
				for (StackTraceElement e : ti.getStackTrace()) {
					out.println("\tat " + e);
				}
			}
		} finally {
			out.close();
		}
		Logger.println("A907", 0, "cpu profile " + file);
		return true;
	}
}
