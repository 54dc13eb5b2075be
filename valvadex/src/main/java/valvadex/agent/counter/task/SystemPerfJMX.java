/*
 * Fills CPU, process CPU, memory and swap from a JMX reader chosen by JVM vendor, then sets the
 * core count and host IP.
 */
package valvadex.agent.counter.task;

import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.jmx.PerfSysIBM;
import valvadex.agent.proxy.jmx.PerfSysJmx;
import valvadex.agent.proxy.jmx.PerfSysSun;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class SystemPerfJMX implements ICounterTask {

	public PerfSysJmx jmx;

	public SystemPerfJMX() {
		if (SystemUtil.IS_JAVA_IBM) {
			jmx = new PerfSysIBM();
		} else {
			jmx = new PerfSysSun();
		}
	}

	public void process(CounterPack1 p) {

		// The four reads share one catch, so a failure leaves that value and the ones after it
		// unset, while the earlier ones keep their values.
		try {
			p.cpu = jmx.cpu();

			p.cpu_proc = jmx.processCpu();

			p.mem = jmx.mem();
			p.swap = jmx.swap();
		} catch (Exception e) {
		}
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
	}

}
