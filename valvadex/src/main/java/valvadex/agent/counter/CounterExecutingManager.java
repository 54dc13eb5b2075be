/*
 * Runs the agent's periodic counter collection on one daemon thread, created and started by the
 * first getInstance call. Each cycle waits for a wall-clock boundary of the configured interval.
 * It then builds a CounterPack1 stamped with the aligned time and the elapsed seconds, lets the
 * system monitor, the fixed task list and the plugins fill it, and sends it. A configuration
 * observer can swap the system monitor between the Sigar and JMX implementations while the loop
 * runs.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.ActiveTranCount;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.DBConCount;
import valvadex.agent.counter.task.GCStat;
import valvadex.agent.counter.task.HeapMem;
import valvadex.agent.counter.task.HttpC;
import valvadex.agent.counter.task.ProcCpu;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.SelfMonitor;
import valvadex.agent.counter.task.Service;
import valvadex.agent.counter.task.Sql;
import valvadex.agent.counter.task.SystemPerfJMX;
import valvadex.agent.counter.task.SystemPerfSigar;
import valvadex.agent.counter.task.ThreadPoolTask;
import valvadex.agent.counter.task.ThreadStat;
import valvadex.agent.counter.task.VirtualCountTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.logcheck.GcWatchManager;
import valvadex.agent.logcheck.WatchLogManager;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CounterExecutingManager extends Thread {
	private static CounterExecutingManager instance;

	public static final synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();
	/**
	 * volatile so that a replacement made by the ConfObserver callback is seen by the counter
	 * loop.
	 */
	protected volatile ICounterTask sysmon = null;

	@Override
	public void run() {
		final Configure conf = Configure.getInstance();
		if (conf._enable_emb_sigar) {
			sysmon = new SystemPerfSigar();
		} else {
			sysmon = new SystemPerfJMX();
		}

		// Re-checked on each configuration change; a new monitor is built only when the type
		// differs, so ordinary reloads keep the existing instance and its state.
		ConfObserver.add("CounterExecutingManager", new Runnable() {
			public void run() {
				if (conf._enable_emb_sigar) {
					if (!(sysmon instanceof SystemPerfSigar))
						sysmon = new SystemPerfSigar();
				} else {
					if (!(sysmon instanceof SystemPerfJMX))
						sysmon = new SystemPerfJMX();
				}
			}
		});

		tasks.add(new Service());
		tasks.add(new ActiveTranCount());
		tasks.add(new RealtimeUser());
		tasks.add(new GCStat());
		tasks.add(new HeapMem());
		tasks.add(new HttpC());
		tasks.add(new ProcCpu());
		tasks.add(new Sql());
		tasks.add(new ThreadStat());
		tasks.add(new SelfMonitor());
		tasks.add(new AgentInfo());
		tasks.add(new DBConCount());
		tasks.add(new ThreadPoolTask());
		tasks.add(new VirtualCountTask());
		// Blocks until configuration is initialised, before the log watchers, the blocking
		// detector and the first cycle start.
		conf.waitForInit();
		WatchLogManager.getInstance();
		GcWatchManager.getInstance();
		BlockingDetect.getInstance().load();
		long lastSysTime = System.currentTimeMillis();
		while (true) {
			// Read on every tick, so a reloaded _counter_interval applies without a restart. The
			// interval has a floor of 5000 ms, which also keeps interval / 1000 in sleepx above zero.
			int interval = conf._counter_interval;
			if (interval < 5000)
				interval = 5000;
			sleepx(interval / 1000);

			// Aligns the pack time down to the interval, e.g. 1,234,567 ms with a 5000 ms interval
			// gives 1,230,000.
			long time = (DateUtil.currentTime() / interval) * interval;

			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			// Elapsed seconds since the previous cycle, rounded half up: 5,480 ms gives 5 and
			// 5,501 ms gives 6.
			pack.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			lastSysTime = DateUtil.systime();
			
			// A cycle shorter than about half a second is dropped; lastSysTime has already
			// advanced, so the next duration is measured from this point.
			if(pack.duration<=0){
				continue;
			}else{
				
				// With counters disabled, the pack still goes through logSelf and send, without
				// collector data.
				if (conf.counter_enabled) {
					try {
						sysmon.process(pack);
					} catch (Throwable t) {
						Logger.println("A206", 10, t);
					}
					process(pack);
					PluginExtraCounter.process(pack);
				}
				try {
					TcpRequestMgr.getInstance().logSelf(pack);
					DataPackSender.send(pack);
				} catch (Throwable t) {
					Logger.println("A205", 10, t);
				}
				ParamSecurity.reload();
				// Called every cycle, so the tictoc thread starts on the first cycle; later calls
				// return the running instance.
				CounterTicToc.getInstance();
				BlockingDetect.getInstance().save();
				
				VirtualAgent.sendCidInfo();
			}
			
			
		}
	}

	/**
	 * Each task has its own try, so a task that throws is logged and the remaining tasks still
	 * fill the pack, in list order.
	 */
	private void process(CounterPack1 pack) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				tasks.get(i).process(pack);
			} catch (Throwable t) {
				Logger.println("A206", 10, t);
			}
		}

	}

	/**
	 * Waits until the wall-clock second is a multiple of interval, polling every 200 ms. The first
	 * 2 s sleep moves past the boundary just handled, so a cycle cannot fire twice in the same
	 * aligned second.
	 */
	private void sleepx(int interval) {
		ThreadUtil.sleep(2000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Private so that the only instance is the started thread from getInstance.
	 */
	private CounterExecutingManager() {
	}

}
