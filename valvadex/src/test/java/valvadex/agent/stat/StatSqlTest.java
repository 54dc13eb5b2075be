/*
 * Adds SQL timings, fetches and updates to a StatSql. Send must queue one StatSqlPack per
 * non-empty period, with one record per database and SQL pair, and then start the period empty,
 * shown by the marker coming right after the pack.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TestQueue;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.TextPack;

public class StatSqlTest {
	@Test
	public void sendPacksEachDbcSqlOnceAndStartsAfresh() throws Exception {
		try (TestQueue q = new TestQueue()) {
			TcpRequestMgr mgr = q.mgr;
			StatSql stat = new StatSql();
			stat.send(1); // nothing to send
			stat.addSqlTime(7, 3, 5, 10, false);
			stat.addSqlTime(8, 3, 5, 30, true);
			stat.addSqlTime(8, 3, 0, 30, true); // no SQL text: not counted
			stat.addFetch(3, 5, 4, 2);
			stat.addUpdate(3, 5, 6);
			stat.addSqlTime(8, 4, 5, 1, false); // the same SQL on another database
			stat.send(2);
			stat.send(3); // the period's figures went with the last pack
			TextPack marker = new TextPack();
			mgr.add(0, false, marker);

			StatSqlPack p = (StatSqlPack) mgr.queue.get().pack;
			assertSame(marker, mgr.queue.get().pack);
			assertEquals(2, p.time);
			assertEquals(2, p.records.size());
			SqlRec r = p.records.get(0);
			assertEquals(3, r.dbc);
			assertEquals(5, r.sql);
			// The record carries service 8, the last one added, though it also counts the call
			// from service 7.
			assertEquals(8, r.service);
			assertEquals(2, r.count_total);
			assertEquals(1, r.count_error);
			assertEquals(40, r.time_sum);
			assertEquals(10, r.time_min);
			assertEquals(30, r.time_max);
			// 1000 = 10² + 30², the squares of the two times summed.
			assertEquals(1000, r.time_std);
			assertEquals(4, r.fetch_count);
			assertEquals(2, r.fetch_time);
			assertEquals(6, r.update_count);
			assertEquals(4, p.records.get(1).dbc);
		}
	}
}
