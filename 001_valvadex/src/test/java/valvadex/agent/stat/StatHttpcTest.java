package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.lang.pack.HttpcRec;

public class StatHttpcTest {
	@Test
	public void fullTableDropsNewKeysAndKeepsCountingOldOnes() {
		StatHttpc stat = new StatHttpc();
		stat.table.setMax(2);
		// without stat_tx2httpc_enabled the service is not part of the key
		stat.addHttpcTime(5, 1, 10, 80, 100, false);
		stat.addHttpcTime(6, 1, 10, 80, 200, true);
		stat.addHttpcTime(0, 2, 10, 80, 50, false);
		stat.addHttpcTime(0, 3, 10, 80, 70, false);
		assertEquals(2, stat.table.size());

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
}
