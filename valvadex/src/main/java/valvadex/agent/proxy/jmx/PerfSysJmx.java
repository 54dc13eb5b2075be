package valvadex.agent.proxy.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

/**
 * Host and process figures (percent, 0..100) from the vendor's OperatingSystemMXBean, called by
 * reflection through its public interface. A figure the JVM does not give reads 0.
 */
public class PerfSysJmx {
	private final Object os = ManagementFactory.getOperatingSystemMXBean();
	private Method sysCpu, procCpu, totalMem, freeMem, totalSwap, freeSwap;

	protected PerfSysJmx(String type, String totalMemName) {
		try {
			Class<?> c = Class.forName(type);
			sysCpu = method(c, "getSystemCpuLoad");
			procCpu = method(c, "getProcessCpuLoad");
			totalMem = method(c, totalMemName);
			freeMem = method(c, "getFreePhysicalMemorySize");
			totalSwap = method(c, "getTotalSwapSpaceSize");
			freeSwap = method(c, "getFreeSwapSpaceSize");
		} catch (Throwable t) {
		}
	}

	private static Method method(Class<?> c, String name) {
		try {
			return c.getMethod(name);
		} catch (Throwable t) {
			return null;
		}
	}

	private double call(Method m) {
		try {
			return m == null ? 0 : ((Number) m.invoke(os)).doubleValue();
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The loads are 0..1 and negative while unknown. */
	private float load(Method m) {
		return (float) Math.max(0, call(m) * 100);
	}

	private float used(Method total, Method free) {
		double t = call(total);
		return t <= 0 ? 0 : (float) ((t - call(free)) * 100 / t);
	}

	public float cpu() {
		return load(sysCpu);
	}

	/** CPU of this process as a percent of all cores. */
	public float processCpu() {
		return load(procCpu);
	}

	public float mem() {
		return used(totalMem, freeMem);
	}

	public float swap() {
		return used(totalSwap, freeSwap);
	}
}
