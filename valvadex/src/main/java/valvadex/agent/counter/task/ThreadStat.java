package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class ThreadStat implements ICounterTask {
	private final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();

	public void process(CounterPack1 p) {
		p.thread_total = tmx.getThreadCount();
		p.thread_daemon = tmx.getDaemonThreadCount();
		// the peak since the JVM started; resetting it would change what the application sees
		p.thread_peak = tmx.getPeakThreadCount();
	}
}
