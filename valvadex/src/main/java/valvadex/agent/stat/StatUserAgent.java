/*
 * Counts hits per user-agent id in a size-capped int-to-int table. The TimingSender thread calls
 * send to copy the counts into a StatUserAgentPack and empty the table, or calls clear to drop
 * them.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.util.IntIntLinkedMap;

public class StatUserAgent {

	private static StatUserAgent instance;

	public synchronized static StatUserAgent getInstance() {
		if (instance == null) {
			instance = new StatUserAgent();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 500;
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	public StatUserAgent(){
		Configure conf = Configure.getInstance();
		// The configured limit replaces the constant cap of 500 and is reapplied whenever
		// configuration changes.
		table.setMax(conf.stat_useragent_max_count);	
		ConfObserver.add("StatUserAgent", new Runnable() {
			public void run() {
				table.setMax(conf.stat_useragent_max_count);	
			}
		});
	}
	
	public void incUserAgent(int userAgent) {
		// An id of zero is never counted.
		if(userAgent==0)
			return;
		table.addNoOver(userAgent, 1);
	}

	Configure conf = Configure.getInstance();

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			StatUserAgentPack p = new StatUserAgentPack();

			Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
			while (en.hasMoreElements()) {
				IntIntLinkedMap.IntIntLinkedEntry e = en.nextElement();
				p.userAgents.put(e.getKey(), e.getValue());
			}

			p.time = now;
			// Cleared before the pack is sent, so if sending fails this interval's counts are lost
			// and only logged.
			table.clear();

			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A200", 10, e.toString());
		}
	}
	protected void clear(){
		table.clear();
	}	
	private TimingSender timer = TimingSender.getInstance();
}
