/*
 * Records two SQL timings, one of them failed, and a fetch in the MeterSQL singleton. It then
 * expects Sql.process to copy the counts, errors, summed time and fetch figures into the pack, and
 * to leave zeros for the next period.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;

public class SqlTest {
	@Test
	public void meterFiguresGoIntoThePackAndReset() {
		MeterSQL m = MeterSQL.getInstance();
		m.getAndResetBucket();
		m.add(10, false);
		m.add(20, true);
		m.addFetch(5, 7);
		Sql task = new Sql();
		CounterPack1 p = new CounterPack1();
		task.process(p);
		assertEquals(2, p.sql_count);
		assertEquals(1, p.sql_error);
		assertEquals(30, p.sql_time);
		assertEquals(5, p.sql_fetch_count);
		assertEquals(7, p.sql_fetch_time);

		CounterPack1 next = new CounterPack1();
		task.process(next);
		assertEquals(0, next.sql_count);
		assertEquals(0, next.sql_time);
		assertEquals(0, next.sql_fetch_count);
	}
}
