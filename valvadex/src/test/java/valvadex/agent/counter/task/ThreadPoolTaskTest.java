/*
 * Registers two platform MBeans that report different active counts and points the configured
 * thread-pool object name at the first. After the name changes and ConfObserver.run is called, the
 * same task instance must report the second pool's count.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;

public class ThreadPoolTaskTest {
	/**
	 * The platform server registers Pool as a standard MBean only because this interface is named
	 * after the class with MBean appended.
	 */
	public interface PoolMBean {
		int getActiveCount();
	}

	public static class Pool implements PoolMBean {
		private final int active;

		Pool(int active) {
			this.active = active;
		}

		public int getActiveCount() {
			return active;
		}
	}

	@Test
	public void anotherObjectNameIsQueriedAfterAReload() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new Pool(3), new ObjectName("test:type=ThreadPool,name=a"));
		server.registerMBean(new Pool(7), new ObjectName("test:type=ThreadPool,name=b"));
		Configure conf = Configure.getInstance();
		String name = conf.jmx_threadpool_objectname;
		conf.jmx_threadpool_objectname = "test:type=ThreadPool,name=a";
		// Both attribute settings name ActiveCount, the one attribute the test bean exposes.
		conf.jmx_threadpool_atter_activecount = conf.jmx_threadpool_atter_queuesize = "ActiveCount";
		try {
			ThreadPoolTask task = new ThreadPoolTask();
			CounterPack1 p = new CounterPack1();
			task.process(p);
			assertEquals(3, p.threadpool_activeCount);

			conf.jmx_threadpool_objectname = "test:type=ThreadPool,name=b";
			ConfObserver.run();
			task.process(p);
			assertEquals(7, p.threadpool_activeCount);
		} finally {
			conf.jmx_threadpool_objectname = name;
		}
	}
}
