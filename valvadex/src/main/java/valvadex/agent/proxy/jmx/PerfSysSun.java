/*
 * Host figures from com.sun.management.OperatingSystemMXBean, with total memory read through
 * getTotalPhysicalMemorySize.
 */
package valvadex.agent.proxy.jmx;

public class PerfSysSun extends PerfSysJmx {
	public PerfSysSun() {
		super("com.sun.management.OperatingSystemMXBean", "getTotalPhysicalMemorySize");
	}
}
