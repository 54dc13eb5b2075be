/*
 * Watches CPU usage and the active-transaction count on its own daemon thread and raises
 * HIGH_CPU_USAGE or TOO_MANY_ACTX events when configured thresholds are reached. It polls every
 * tictoc_interval ms while both tictoc and sigar are enabled, and otherwise every 5000 ms, so
 * enabling them later takes effect. Each alert kind is rate-limited by its own silent period and
 * may also run a configured action script.
 */
package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginActionScript;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.EventPack;
import valvadex.util.FormatUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class CounterTicToc extends Thread {
	private static CounterTicToc instance;

	public static final synchronized CounterTicToc getInstance() {
		if (instance == null) {
			instance = new CounterTicToc();
			instance.setName("ValvaDex-Tictoc");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	public void run() {
		sigar = SigarFactory.create();
		while (true) {
			ThreadUtil.sleep(conf.tictoc_enabled && conf.sigar_enabled ? conf.tictoc_interval : 5000);
			// Any failure is swallowed so the thread keeps polling.
			try {
				if (conf.sigar_enabled && conf.tictoc_enabled) {
					process();
				}
			} catch (Throwable t) {
			}
		}
	}

	private void process() {
		if (conf.tictoc_cpu_enabled) {
			float cpu = sigar.cpuPct();
			if (cpu >= conf.tictoc_cpu_percent) {
				alertCpu(cpu);
			}
		}
		if (conf.tictoc_actx_enabled) {
			int actx = TraceContextManager.size();
			if (actx >= conf.tictoc_actx_count) {
				alertActx(actx);
			}
		}

	}

	private ISigar sigar = null;
	/**
	 * Time of the last event sent of each kind; it starts at 0, so the first threshold crossing
	 * always alerts.
	 */
	long last_cpu_event;
	long last_actx_event;

	private void alertCpu(float cpu) {
		long now = System.currentTimeMillis();
		// Suppresses repeats: with tictoc_cpu_silent at 60000, a second crossing 30 s after an
		// alert sends nothing, while one 60 s later does.
		if (now < last_cpu_event + conf.tictoc_cpu_silent)
			return;
		last_cpu_event = now;
		EventPack e = new EventPack();
		e.title = "HIGH_CPU_USAGE";
		e.level = 20;
		String cpuStr = FormatUtil.prt2(cpu);
		e.message = "Too high cpu usage " + cpuStr + "% (tictok)";
		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(conf.tictoc_cpu_action)) {
			// The action script receives the measured value as text.
			PluginActionScript.process(conf.tictoc_cpu_action, Float.toString(cpu));
		}
	}

	private void alertActx(int actx) {
		long now = System.currentTimeMillis();
		if (now < last_actx_event + conf.tictoc_actx_silent)
			return;
		last_actx_event = now;
		EventPack e = new EventPack();
		e.title = "TOO_MANY_ACTX";
		e.level = 20;
		e.message = "Too many active transations #" + actx + " (tictok)";
		DataPackSender.send(e);
		if (StringUtil.isNotEmpty(conf.tictoc_actx_action)) {
			PluginActionScript.process(conf.tictoc_actx_action, Integer.toString(actx));
		}
	}
}
