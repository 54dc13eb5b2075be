/*
 * StatHttpc keys outbound call figures by URL, host and port. With the table capped at two,
 * existing keys keep counting and new keys are dropped. Each send queues a StatHttpcPack only for
 * a non-empty period, holding only what was added since the previous send.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TestQueue;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.StatHttpcPack;

public class StatHttpcTest {
	@Test
	public void fullTableDropsNewKeysAndKeepsCountingOldOnes() {
		StatHttpc stat = new StatHttpc();
		stat.table.setMax(2);
		// without stat_tx2httpc_enabled the service is not part of the key
		stat.addHttpcTime(5, 1, 10, 80, 100, false);
		stat.addHttpcTime(6, 1, 10, 80, 200, true);
		stat.addHttpcTime(0, 2, 10, 80, 50, false);
		// URL 1 and URL 2 already fill both slots, so this new key is dropped.
		stat.addHttpcTime(0, 3, 10, 80, 70, false);
		assertEquals(2, stat.table.size());

		// The first record is expected to be URL 1, which both calls merged into: 100 + 200 = 300
		// ms summed, 200 ms at most, one error.
		HttpcRec r = stat.table.values().nextElement();
		assertEquals(1, r.url);
		assertEquals(10, r.host);
		assertEquals(80, r.port);
		assertEquals(0, r.service);
		assertEquals(2, r.count_total);
		assertEquals(1, r.count_error);
		assertEquals(300, r.time_sum);
		assertEquals(200, r.time_max);
	}

	/** The next StatHttpcPack this test sent (times below 10000), as the collector decodes it. */
	private static StatHttpcPack next(TcpRequestMgr mgr) {
		// queue.get blocks until a match arrives, and the test's timeout bounds that wait.
		while (true) {
			AbstractPack p = mgr.queue.get().pack;
			if (p instanceof StatHttpcPack && p.time < 10000)
				return (StatHttpcPack) new DataInputX(DataOutputX.toBytes(p)).readPack();
		}
	}

	@Test(timeout = 30000)
	public void eachSendCarriesTheCountsSinceThePreviousOneAndNoneWhenEmpty() throws Exception {
		try (TestQueue q = new TestQueue()) {
			TcpRequestMgr mgr = q.mgr;
			StatHttpc stat = new StatHttpc();
			stat.send(1000);
			stat.addHttpcTime(0, 1, 10, 80, 100, true);
			stat.addHttpcTime(0, 1, 10, 80, 40, false);
			// send(1000) found nothing. These two calls go out at 2000 as one record: 100 + 40 =
			// 140 ms with one error.
			stat.send(2000);
			// Nothing was added since 2000, so no pack stamped 3000 is expected.
			stat.send(3000);
			stat.addHttpcTime(0, 1, 10, 80, 30, false);
			stat.send(4000);

			StatHttpcPack p = next(mgr);
			assertEquals(2000, p.time);
			HttpcRec r = p.records.get(0);
			assertEquals(1, r.url);
			assertEquals(10, r.host);
			assertEquals(80, r.port);
			assertEquals(2, r.count_total);
			assertEquals(1, r.count_error);
			assertEquals(140, r.time_sum);
			assertEquals(100, r.time_max);
			p = next(mgr);
			assertEquals(4000, p.time);
			assertEquals(1, p.records.size());
			assertEquals(1, p.records.get(0).count_total);
			assertEquals(0, p.records.get(0).count_error);
		}
	}
}
