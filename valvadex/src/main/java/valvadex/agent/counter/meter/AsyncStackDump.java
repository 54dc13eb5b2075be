/*
 * Runs as a daemon thread that periodically samples the stacks of any JVM thread whose name starts
 * with one of the configured prefixes, traced or not. Each sample is sent as a pack with no
 * transaction or service attached. Thread ids are cached in a target set and a not_target set, so
 * each thread's name is checked once. Both sets are cleared when the prefix setting changes,
 * through an observer registered when the thread starts. After each pass, pooledThreadCount and
 * activeThreadCount hold the number of matched threads and the number of those not idling in an
 * ignored method.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongLinkedSet;
import valvadex.util.ThreadUtil;

public class AsyncStackDump extends Thread {
	private static AsyncStackDump instance = null;

	public final static synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	String prefix = null;
	public int pooledThreadCount, activeThreadCount;

	@Override
	public void run() {
		prefix = conf.async_thread_prefix;
		// The observer compares the remembered prefix with the current one. Clearing both caches
		// forces every thread to be classified again under the new prefixes.
		ConfObserver.add("AsyncStackDum", new Runnable() {
			public void run() {
				if (!CompareUtil.equals(prefix, conf.async_thread_prefix)) {
					target.clear();
					not_target.clear();
					prefix = conf.async_thread_prefix;
				}
			}
		});
		while (true) {
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (conf.async_stack_enabled) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();
	/**
	 * Each id cache holds at most 2000 entries.
	 */
	LongLinkedSet target = new LongLinkedSet().setMax(2000);
	LongLinkedSet not_target = new LongLinkedSet().setMax(2000);

	public void process() {
		String[] prefixes = conf.async_thread_prefix_set;
		if (prefixes.length == 0)
			return;
		int pooled_count = 0;
		int active_count = 0;
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		for (long threadId : tmb.getAllThreadIds()) {
			// Ids already known not to match are skipped before any ThreadInfo lookup.
			if (not_target.contains(threadId))
				continue;

			ThreadInfo f = tmb.getThreadInfo(threadId, conf.trace_active_callstack_depth);
			// A null ThreadInfo means the thread is gone, so its id is marked as not a target.
			if (f == null) {
				not_target.put(threadId);
				continue;
			}
			if (target.contains(threadId) == false) {
				if (startsWithAny(f.getThreadName(), prefixes) == false) {
					not_target.put(threadId);
					continue;
				} else {
					target.put(threadId);
				}
			}

			pooled_count++;
			StackTraceElement[] se = f.getStackTrace();

			// threads idling in an ignored method count as pooled but not active
			if (se.length > 0 && conf.async_thread_ignore_method.contains(se[0].getMethodName()))
				continue;

			active_count++;
			// active_count keeps counting past the limit so that activeThreadCount stays exact,
			// but samples are sent only while it is below active_stack_count; a limit of 10 sends
			// the first 9 active threads.
			if (active_count >= conf.active_stack_count) {
				continue;
			}
			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.time = DateUtil.currentTime();
			actStack.seq = KeyGen.next();
			// Zeros mark a sample with no associated transaction or service.
			actStack.profile_seq = 0;
			actStack.service = 0;

			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];

				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			DataPackSender.send(actStack, (active_count % 100) == 0);
		}
		pooledThreadCount = pooled_count;
		activeThreadCount = active_count;
	}

	private boolean startsWithAny(String tname, String[] prefixes) {
		for (String p : prefixes) {
			if (tname.startsWith(p)) {
				return true;
			}
		}
		return false;
	}
}
