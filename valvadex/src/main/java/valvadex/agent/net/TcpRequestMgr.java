/*
 * Buffers outgoing packs for one background Sender thread, which getInstance starts when it first
 * makes the manager. Callers wrap each pack with its secure flag and flush hint and put it in the
 * bounded pack list or profile list. Queue.get hands entries out one at a time and blocks while
 * both lists are empty. sendBytes and sendPack are totals that logSelf copies into the counter
 * pack and then zeroes for the next interval.
 */
package valvadex.agent.net;

import java.util.LinkedList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThread;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;

/**
 * The send queues that Sender empties: packs of at most net_send_queue1_size entries, and
 * profiles of at most net_send_queue2_size. A pack that finds its queue full is dropped.
 */
public class TcpRequestMgr {

	private static TcpRequestMgr instance;

	/**
	 * Synchronized so concurrent first calls make a single manager and start a single Sender.
	 */
	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			Sender sender = new Sender();
			ConfThread.valvadex(sender);
			sender.start();
		}
		return instance;
	}

	TcpRequestMgr() {
	}

	private Configure conf = Configure.getInstance();
	public final Queue queue = new Queue();
	public int sendBytes;
	public int sendPack;

	public void add(int secure, boolean flush, AbstractPack p) {
		// The limit is read from conf on every add, so a changed net_send_queue1_size applies to
		// the next pack.
		if (queue.put(queue.packs, conf.net_send_queue1_size, new Data(secure, flush, p)) == false)
			Logger.println("N101", 10, "send queue full, dropped " + p.getClass().getName());
	}

	public void addProfile(int secure, boolean flush, ProfilePack p) {
		putProfile(new Data(secure, flush, p));
	}

	public void addProfile(int secure, boolean flush, ActiveStackPack1 p) {
		putProfile(new Data(secure, flush, p));
	}

	private void putProfile(Data d) {
		if (queue.put(queue.profiles, conf.net_send_queue2_size, d) == false)
			Logger.println("N102", 10, "profile queue full, dropped " + d.pack.getClass().getName());
	}

	public void logSelf(CounterPack1 p) {
		p.net_send_bytes = sendBytes;
		p.net_send_packs = sendPack;
		sendBytes = 0;
		sendPack = 0;
		Logger.println("N103", 60, "sent " + p.net_send_packs + " packs, " + p.net_send_bytes + " bytes");
	}

	public static class Data {
		/** the secure level 0..2 (NetFlag.getSecureMask) */
		public byte flag;
		public boolean flush;
		public AbstractPack pack;

		Data(int flag, boolean flush, AbstractPack pack) {
			this.flag = (byte) flag;
			this.flush = flush;
			this.pack = pack;
		}
	}

	/**
	 * get() blocks until a pack is queued and serves the pack queue before the profile queue.
	 */
	public static class Queue {
		private final LinkedList<Data> packs = new LinkedList<Data>();
		private final LinkedList<Data> profiles = new LinkedList<Data>();

		private synchronized boolean put(LinkedList<Data> q, int max, Data d) {
			if (q.size() >= max)
				return false;
			q.add(d);
			// Wakes a thread blocked in get; each put adds exactly one entry, so waking one waiter
			// is enough.
			notify();
			return true;
		}

		public synchronized boolean isEmpty() {
			return packs.isEmpty() && profiles.isEmpty();
		}

		public synchronized Data get() {
			while (packs.isEmpty() && profiles.isEmpty()) {
				try {
					// An interrupt is swallowed and the loop waits again, so get returns only with
					// an entry.
					wait();
				} catch (InterruptedException e) {
				}
			}
			// Profiles go out only while the pack list is empty: with one of each queued, the pack
			// comes first.
			return packs.isEmpty() ? profiles.removeFirst() : packs.removeFirst();
		}
	}
}
