/*
 * Queues one profile, then net_send_queue1_size + 1 text packs. It expects the queue to hand back
 * those packs first, in order and with their flag, and then the profile, with the pack past the
 * limit dropped.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;

public class TcpRequestMgrTest {

	@Test
	public void packsGoBeforeProfilesAndAFullQueueDrops() {
		Configure conf = Configure.getInstance();
		// Waiting for init first means the limit read below is the loaded value.
		conf.waitForInit();
		TcpRequestMgr mgr = new TcpRequestMgr();
		ProfilePack profile = new ProfilePack();
		mgr.addProfile(1, false, profile);
		int max = conf.net_send_queue1_size;
		TextPack[] packs = new TextPack[max + 1];
		for (int i = 0; i <= max; i++) {
			packs[i] = new TextPack();
			mgr.add(2, true, packs[i]);
		}
		for (int i = 0; i < max; i++) {
			TcpRequestMgr.Data d = mgr.queue.get();
			assertSame(packs[i], d.pack);
			assertEquals(2, d.flag);
		}
		// the pack past the limit was dropped
		TcpRequestMgr.Data d = mgr.queue.get();
		assertSame(profile, d.pack);
		assertEquals(1, d.flag);
	}
}
