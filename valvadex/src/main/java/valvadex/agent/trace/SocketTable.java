package valvadex.agent.trace;

import java.net.InetAddress;

import valvadex.util.LinkedMap;

/**
 * The socket targets connected to, with how often and by which service and transaction last.
 * Bounded: past the limit the oldest targets drop out.
 */
public class SocketTable {
	static class Target {
		int count;
		int service;
		long txid;
	}

	static final LinkedMap<String, Target> table = new LinkedMap<String, Target>(101, 0.75f).setMax(1000);

	/** ip is null for an unresolved address. */
	public static synchronized void add(byte[] ip, int port, int service, long txid) {
		String key;
		try {
			key = InetAddress.getByAddress(ip).getHostAddress() + ":" + port;
		} catch (Exception e) {
			key = "?:" + port;
		}
		Target t = table.get(key);
		if (t == null) {
			t = new Target();
			table.put(key, t);
		}
		t.count++;
		t.service = service;
		t.txid = txid;
	}
}
