/*
 * Runs one daemon thread that periodically flushes every statistics table. It wakes every ten
 * seconds and compares the current time unit with the last one. When the unit changes, it calls
 * send on each table if statistics are enabled, or clear otherwise, then pauses two more minutes.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class TimingSender extends Thread {

	private static TimingSender instance;
	public synchronized static TimingSender getInstance() {
		if (instance == null) {
			instance = new TimingSender();
			// Daemon, so it does not keep the JVM alive; it is created and started only on the
			// first getInstance call.
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}
	public void run() {
		Configure conf = Configure.getInstance();
		//5분에 한번씩 sending하도록 한다.;
		long lastUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
		long nowUnit =0;
		while (true) {
			ThreadUtil.sleep(10000);
			nowUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
			// 5분이 지나지 않았으면 skip.
			if(lastUnit==nowUnit)
				continue;
			// Updated before flushing, so a failing flush is not retried within the same unit.
			lastUnit=nowUnit;
			try {
				long now = DateUtil.now();
				if(conf.stat_enabled){
					StatTranx.getInstance().send(now);
					StatTranxDomain.getInstance().send(now);
					StatTranxMtCaller.getInstance().send(now);
					StatTranxLogin.getInstance().send(now);
					StatTranxReferer.getInstance().send(now);
					StatSql.getInstance().send(now);
					StatHttpc.getInstance().send(now);
					StatError.getInstance().send(now);
					StatRemoteIp.getInstance().send(now);
					StatUserAgent.getInstance().send(now);
				} else{
					// Clearing while disabled keeps stale samples from being sent once statistics
					// are enabled again.
					StatTranx.getInstance().clear();
					StatTranxDomain.getInstance().clear();
					StatTranxMtCaller.getInstance().clear();
					StatSql.getInstance().clear();
					StatHttpc.getInstance().clear();
					StatError.getInstance().clear();
					StatRemoteIp.getInstance().clear();
					StatUserAgent.getInstance().clear();
					StatTranxLogin.getInstance().clear();
					StatTranxReferer.getInstance().clear();
				}
				ThreadUtil.sleep(120000);
			} catch (Throwable e) {
				// Catching Throwable keeps the loop running after any failure in a flush.
				e.printStackTrace();
			}
		}
	}
}
