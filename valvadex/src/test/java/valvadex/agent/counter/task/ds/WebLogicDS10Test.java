/*
 * Registers an MBean under a JDBC connection pool runtime name. WebLogicDS10.process must add
 * nothing while enable_time lies ahead of the JVM uptime. Once that time is reached, it records
 * unavailable connections as active and available ones as idle, keyed by the hash of the pool
 * name.
 */
package valvadex.agent.counter.task.ds;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.SysJMX;

public class WebLogicDS10Test {
	public interface PoolMBean {
		String getName();

		int getNumAvailable();

		int getNumUnavailable();
	}

	public static class Pool implements PoolMBean {
		public String getName() {
			return "pool1";
		}

		public int getNumAvailable() {
			return 2;
		}

		public int getNumUnavailable() {
			return 5;
		}
	}

	@Test
	public void poolsAreCountedOnlyOnceTheDelayAfterStartIsOver() throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(new Pool(),
				new ObjectName("com.bea:Type=JDBCConnectionPoolRuntime,Name=pool1"));
		IntIntMap active = new IntIntMap(7, 1.0f);
		IntIntMap idle = new IntIntMap(7, 1.0f);
		WebLogicDS10.enable_time = SysJMX.getUptime() + 60000;
		WebLogicDS10.process(active, idle);
		assertEquals(0, active.size());

		WebLogicDS10.enable_time = SysJMX.getUptime();
		WebLogicDS10.process(active, idle);
		// The bean reports 5 unavailable and 2 available, so active gets 5 and idle gets 2.
		assertEquals(5, active.get(HashUtil.hash("pool1")));
		assertEquals(2, idle.get(HashUtil.hash("pool1")));
	}
}
