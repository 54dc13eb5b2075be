/*
 * Replaces the private sigar field with a proxy. The proxy reads CPU from the static cpu field and
 * always reports disk as 30. The test checks that CPU and disk events are queued only over their
 * configured percent, and for CPU only after usage has stayed over for cpu_event_duration.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.net.TestQueue;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.VmCpu;
import valvadex.lang.pack.CounterPack1;

public class SystemPerfSigarTest {
	static float cpu;

	@Test
	public void cpuAndDiskEventsOnlyOverTheirPercent() throws Exception {
		SystemPerfSigar task = new SystemPerfSigar();
		Field f = SystemPerfSigar.class.getDeclaredField("sigar");
		f.setAccessible(true);
		f.set(task, Proxy.newProxyInstance(ISigar.class.getClassLoader(), new Class<?>[] { ISigar.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				VmCpu v = new VmCpu();
				v.cpu = cpu;
				String n = m.getName();
				// Methods other than cpu and disk get zero, boxed as int or float to match their
				// return type.
				return n.equals("cpu") ? v : n.equals("disk") ? (Object) 30f : m.getReturnType() == int.class ? (Object) 0 : (Object) 0f;
			}
		}));
		Configure conf = Configure.getInstance();
		conf.cpu_event_enabled = conf.disk_event_enabled = true;
		conf.cpu_event_percent = conf.disk_event_percent = 50;
		conf.cpu_event_duration = 60000;
		conf.cpu_event_interval = conf.disk_event_interval = 0;
		try (TestQueue q = new TestQueue()) {
			cpu = 40;
			SystemPerfSigar.last_cpu_under = System.currentTimeMillis() - 60000;
			task.process(new CounterPack1()); // both under their percent
			cpu = 60;
			task.process(new CounterPack1()); // over for less than cpu_event_duration
			assertEquals(0, q.events().size());

			// One more minute back puts the time over the percent beyond cpu_event_duration.
			// Lowering disk_event_percent to the proxy's 30 is expected to raise the disk event.
			SystemPerfSigar.last_cpu_under -= 60000;
			conf.disk_event_percent = 30;
			task.process(new CounterPack1());
			assertEquals(Arrays.asList("HIGH_CPU_USAGE", "HIGH_DISK_USAGE"), q.events());
		} finally {
			conf.cpu_event_enabled = conf.disk_event_enabled = false;
		}
	}
}
