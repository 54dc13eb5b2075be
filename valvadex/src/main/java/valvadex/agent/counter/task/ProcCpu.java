package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * CPU time (ms) the process used in the interval, from getProcessCpuTime (ns) of the
 * OperatingSystemMXBean, called by reflection as the agent is compiled for Java 8 and boot-loaded.
 */
public class ProcCpu implements ICounterTask {
	private final Object os = ManagementFactory.getOperatingSystemMXBean();
	private Method cpuTime;
	private long last;

	public ProcCpu() {
		try {
			cpuTime = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime");
			last = cpuTime();
		} catch (Throwable t) {
			cpuTime = null;
		}
	}

	private long cpuTime() throws Exception {
		return ((Number) cpuTime.invoke(os)).longValue();
	}

	public void process(CounterPack1 p) {
		if (cpuTime == null)
			return;
		try {
			long now = cpuTime();
			p.proc_cputime = (now - last) / 1000000L;
			last = now;
		} catch (Exception e) {
		}
	}
}
