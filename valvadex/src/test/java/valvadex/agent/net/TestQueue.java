package valvadex.agent.net;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.EventPack;

/** Puts a TcpRequestMgr no Sender reads in place of the shared one, so a test sees what was queued. */
public class TestQueue implements AutoCloseable {
	private final Field instance = TcpRequestMgr.class.getDeclaredField("instance");
	private final Object saved;
	public final TcpRequestMgr mgr = new TcpRequestMgr();

	public TestQueue() throws Exception {
		instance.setAccessible(true);
		saved = instance.get(null);
		instance.set(null, mgr);
	}

	/** The titles of the EventPacks queued since the last call. */
	public List<String> events() {
		List<String> out = new ArrayList<String>();
		while (!mgr.queue.isEmpty()) {
			AbstractPack p = mgr.queue.get().pack;
			if (p instanceof EventPack)
				out.add(((EventPack) p).title);
		}
		return out;
	}

	public void close() throws Exception {
		instance.set(null, saved);
	}
}
