/*
 * Runs a console monitor that prints machine CPU, this process's CPU, memory and disk usage every
 * 3 seconds until the process is killed. main prepares the agent home and configuration, then
 * enters one of two endless sampling loops: ISigar-backed when sigar_enabled is set,
 * SystemPerfJMX-backed otherwise. Both loops print the same columns through toStr.
 */
package valvadex.agent.test;

import valvadex.agent.Configure;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.counter.task.SystemPerfJMX;
import valvadex.agent.logo.Logo;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.proxy.VmCpu;
import valvadex.agent.util.CpuProfile;
import valvadex.util.DateUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class ResMon {

	public static void main(String[] args) {
		String home = JarUtil.getJarLocation(AgentBoot.class);
		// Sets valvadex.home to the directory of the jar holding AgentBoot before Configure is first
		// used here.
		System.setProperty("valvadex.home", home);
		// Blocks until configuration has loaded, so the sigar_enabled read below sees the loaded
		// value.
		Configure.getInstance().waitForInit();
		System.setProperty("valvadex.logo", "valvadex.logo");
		Logo.print();

		if (Configure.getInstance().sigar_enabled) {
			sigar();
		} else {
			jmx();
		}
	}

	private static void jmx() {
		SystemPerfJMX jmx = new SystemPerfJMX();

		long x = 0;
		while (true) {
			float cpu = jmx.jmx.cpu();
			float cpu_proc = jmx.jmx.processCpu();
			// JMX mode has no disk probe, so this column always prints as 0.
			float disk = 0;
			float mem = jmx.jmx.mem();
			jmx.jmx.swap();

			// x starts at 0, so the header prints before rows 1, 11, 21 and so on.
			if (x++ % 10 == 0) {
				System.out.println("       cpu\tpcpu\tmem\tdisk");
			}
			System.out.println(DateUtil.hhmmss(System.currentTimeMillis()) + " " + toStr(cpu) + "\t" + toStr(cpu_proc)
					+ "\t" + toStr(mem) + "\t" + toStr(disk));
			ThreadUtil.sleep(3000);
		}
	}

	private static void sigar() {
		ISigar sigar = SigarFactory.create();
		CpuProfile.getInstance();

		long x = 0;
		while (true) {
			VmCpu vc = sigar.cpu();
			float cpu = vc.cpu;
			float cpu_proc = sigar.cpuProc(SysJMX.getProcessPID());
			float disk = sigar.disk(".");
			float mem = sigar.mem();
			sigar.swap();

			if (x++ % 10 == 0) {
				System.out.println("       cpu\tpcpu\tmem\tdisk");
			}

			System.out.println(DateUtil.hhmmss(System.currentTimeMillis()) + " " + toStr(cpu) + "\t" + toStr(cpu_proc)
					+ "\t" + toStr(mem) + "\t" + toStr(disk));
			ThreadUtil.sleep(3000);
		}
	}

	private static String toStr(float f) {
		return FormatUtil.print(f, "#,##0.0#");
	}
}
