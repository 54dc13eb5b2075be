/*
 * Counts transactions per client IP address and sends the counts as one StatRemoteIpPack per send.
 * incRemoteIp adds one per call. send copies every entry into the pack, clears the table and then
 * sends the pack.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IntIntLinkedMap;

/**
 * Transactions per client IP address in the five-minute period.
 */
public class StatRemoteIp {

	private static StatRemoteIp instance;

	public synchronized static StatRemoteIp getInstance() {
		if (instance == null) {
			instance = new StatRemoteIp();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	Configure conf = Configure.getInstance();

	public void incRemoteIp(int ip) {
		// An address of 0 is never counted, and nothing is counted while stat_ip_enabled is off.
		if (ip == 0 || !conf.stat_ip_enabled)
			return;
		table.addNoOver(ip, 1);
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			StatRemoteIpPack p = new StatRemoteIpPack();
			Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
			while (en.hasMoreElements()) {
				IntIntLinkedMap.IntIntLinkedEntry e = en.nextElement();
				p.ipTable.put(e.getKey(), e.getValue());
			}
			p.time = now;
			// Cleared before the pack goes out, so each pack holds only the counts since the
			// previous send.
			table.clear();
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A204", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	private TimingSender timer = TimingSender.getInstance();
}
