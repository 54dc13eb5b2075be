/*
 * Host figures from IBM's OperatingSystemMXBean, whose total-memory getter is
 * getTotalPhysicalMemory.
 */
package valvadex.agent.proxy.jmx;

public class PerfSysIBM extends PerfSysJmx {
	public PerfSysIBM() {
		super("com.ibm.lang.management.OperatingSystemMXBean", "getTotalPhysicalMemory");
	}
}
