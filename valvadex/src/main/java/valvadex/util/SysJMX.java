/*
 * Reads process and thread figures from the JVM management beans: process id, uptime, thread CPU
 * time and bytes allocated per thread. Failures and unsupported features give 0 instead of an
 * exception. Allocation counts go through the com.sun.management extension, looked up once by
 * reflection in the static block.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

public class SysJMX {
	private static final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	// com.sun.management.ThreadMXBean#getThreadAllocatedBytes(long), null where unsupported
	private static Method allocBytes;
	/**
	 * -1 means not yet read; a failed read leaves 0.
	 */
	private static int pid = -1;

	static {
		try {
			Class<?> c = Class.forName("com.sun.management.ThreadMXBean");
			// The method is bound only when the platform bean implements the extension interface,
			// so the later invoke gets a compatible target.
			if (c.isInstance(tmx))
				allocBytes = c.getMethod("getThreadAllocatedBytes", long.class);
		} catch (Throwable t) {
		}
	}

	public static int getProcessPID() {
		if (pid < 0) {
			try {
				String name = ManagementFactory.getRuntimeMXBean().getName();
				// The runtime name is parsed up to '@'; a name without '@' makes substring throw,
				// and the pid is then cached as 0.
				pid = Integer.parseInt(name.substring(0, name.indexOf('@')));
			} catch (Throwable t) {
				pid = 0;
			}
		}
		return pid;
	}

	public static int getUptime() {
		// Milliseconds since JVM start narrowed to int.
		return (int) ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public static long getCurrentThreadCPU() {
		// Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.
		return getCurrentThreadCPUnano() / 1000000L;
	}

	public static long getCurrentThreadCPUnano() {
		try {
			return tmx.getCurrentThreadCpuTime();
		} catch (Throwable t) {
			return 0;
		}
	}

	public static long getThreadCpuTime(long id) {
		try {
			return tmx.getThreadCpuTime(id) / 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	public static long getThreadAllocBytes(long id) {
		// Without the extension method every thread reports 0 bytes.
		if (allocBytes == null)
			return 0;
		try {
			return ((Long) allocBytes.invoke(tmx, id)).longValue();
		} catch (Throwable t) {
			return 0;
		}
	}
}
