/*
 * Reads the host CPU breakdown, process CPU, disk, memory, swap, and optionally netstat and
 * open-file counts through the ISigar made by SigarFactory. It raises CPU and disk alerts, or
 * triggers a thread dump, when thresholds are crossed. Nothing is recorded when the factory
 * returns null.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.proxy.VmCpu;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DeferedRun;
import valvadex.util.SysJMX;

public class SystemPerfSigar implements ICounterTask {
	private ISigar sigar;
	public SystemPerfSigar() {
		sigar = SigarFactory.create();
	}

	/**
	 * Disk usage of the working directory, wrapped in a DeferedRun built with 300000 ms (5
	 * minutes) and a 0f default.
	 */
	private DeferedRun<Float> disk = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
		public Float call() {
			return sigar.disk(".");
		}
	}, 1000 * 60 * 5, 0f);

	Configure conf = Configure.getInstance();
	static long last_cpu_under = System.currentTimeMillis();// prevent from
															// alert on boot

	public void process(CounterPack1 p) {
		if (sigar == null)
			return;
		long now = System.currentTimeMillis();
		VmCpu vc = sigar.cpu();
		p.cpu = vc.cpu;
		p.cpu_sys = vc.sys;
		p.cpu_usr = vc.usr;
		p.cpu_wait = vc.wait;
		p.cpu_steal = vc.steal;
		p.cpu_irq = vc.irq;

		if (conf.cpu_event_enabled) {
			// last_cpu_under: the last tick below cpu_event_percent
			if (p.cpu < conf.cpu_event_percent) {
				last_cpu_under = now;
			} else if (now - last_cpu_under >= conf.cpu_event_duration) {
				// The alert repeats each tick once CPU has stayed at or above the percent for the
				// duration. With percent 90, duration 30000 and the last tick under at t=0, ticks
				// at 95% alert at 30000 and at every tick after that until CPU drops.
				Alert.cpuRate(p.cpu);
			}
		}

		p.cpu_proc = sigar.cpuProc(SysJMX.getProcessPID());

		Configure conf = Configure.getInstance();

		p.disk = disk.call().floatValue();

		if (conf.disk_event_enabled && p.disk >= conf.disk_event_percent) {
			Alert.diskRate(p.disk);
		}

		p.mem = sigar.mem();
		p.swap = sigar.swap();

		if (conf.counter_netstat_enabled) {
			p.netstat = sigar.netstat();
		}
		if (conf.counter_procfd_enabled) {
			p.proc_fd = sigar.procfd();
		}
		if (conf.thread_dump_enabled) {
			if (conf.thread_dump_cpu > 0 && p.cpu > conf.thread_dump_cpu) {
				ThreadDump.trigger();
			}
		}
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
	}

}
