package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * CPU used by the agent's own threads (named "ValvaDex-...", any case) in the interval, as a
 * percent of all cores.
 */
public class SelfMonitor implements ICounterTask {
	private final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	private final int cores = Runtime.getRuntime().availableProcessors();
	// CPU ns per agent thread id at the last tick
	private Map<Long, Long> last = new HashMap<Long, Long>();
	private long lastTime = System.nanoTime();

	public SelfMonitor() {
		used();
	}

	public void process(CounterPack1 p) {
		long used = used();
		long now = System.nanoTime();
		long wall = (now - lastTime) * cores;
		lastTime = now;
		if (wall > 0)
			p.agent_cpu = used * 100f / wall;
	}

	/** CPU ns the agent threads used since the last call. */
	private long used() {
		Map<Long, Long> now = new HashMap<Long, Long>();
		long used = 0;
		for (ThreadInfo t : tmx.getThreadInfo(tmx.getAllThreadIds())) {
			if (t == null || !t.getThreadName().regionMatches(true, 0, "valvadex-", 0, 9))
				continue;
			long cpu = tmx.getThreadCpuTime(t.getThreadId());
			// -1 for a thread that ended or when CPU time is off
			if (cpu < 0)
				continue;
			Long prev = last.get(t.getThreadId());
			used += cpu - (prev == null ? 0 : prev);
			now.put(t.getThreadId(), cpu);
		}
		last = now;
		return used;
	}
}
