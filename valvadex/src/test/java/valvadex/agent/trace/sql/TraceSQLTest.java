/*
 * Tests TraceSQL's JDBC hooks against a TraceContext that @Before registers for the current thread
 * and @After ends. start sets ctx.sql to a new SqlStepX and end finishes it. The result set hooks
 * (getResultSet, next, closeResultSet, flushResultSets) add fetched rows to the step of the
 * execute that produced the set. Plain Objects are passed as statements and result sets. The tests
 * lower shared Configure limits, and @After restores them.
 */
package valvadex.agent.trace.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TraceSQLTest {
	static Configure conf = Configure.getInstance();
	TraceContext ctx;

	@Before
	public void start() {
		ctx = new TraceContext(1) {
		};
		ctx.thread = Thread.currentThread();
		ctx.start_time = System.currentTimeMillis();
		TraceContextManager.start(ctx);
	}

	@After
	public void end() {
		// The context is ended by its tx_threading_id.
		TraceContextManager.end(ctx.tx_threading_id);
		conf.profile_error_jdbc_fetch_max = 10000;
		conf.profile_error_sql_time_max = 30000;
	}

	@Test
	public void fetchCountsRowsOnceAtCloseOrTransactionEnd() {
		Object rs = new Object();
		Object stat = TraceSQL.start(new Object(), "select a", 0);
		SqlStepX step = ctx.sql;
		// getResultSet returns its argument unchanged and ties rs to the step of the execute still
		// open.
		assertSame(rs, TraceSQL.getResultSet(rs));
		TraceSQL.end(-1, stat, null);
		for (int i = 0; i < 3; i++)
			TraceSQL.next(true, rs);
		TraceSQL.next(false, rs);
		// An object never returned by getResultSet adds no rows.
		TraceSQL.next(true, new Object()); // not from a traced execute
		// Closing twice counts the rows once: fetch and rs_count are both 3, and 3 rows stay under
		// the default fetch limit, so there is no error.
		TraceSQL.closeResultSet(rs);
		TraceSQL.closeResultSet(rs);
		assertEquals(3, step.fetch);
		assertEquals(3, ctx.rs_count);
		assertEquals(0, step.error);

		// getResultSet after the execute (execute() then getResultSet()), left open at the end
		conf.profile_error_jdbc_fetch_max = 1;
		stat = TraceSQL.start(new Object(), "select b", 0);
		SqlStepX second = ctx.sql;
		TraceSQL.end(-1, stat, null);
		// Obtained after end, the set is still tied to the last executed step, second.
		Object rs2 = TraceSQL.getResultSet(new Object());
		TraceSQL.next(true, rs2);
		TraceSQL.next(true, rs2);
		// Sets still open at the transaction's end are counted here: second.fetch is 2, rs_count
		// is 3 + 2 = 5, and 2 rows over the limit of 1 mark an error on the step and the
		// transaction.
		TraceSQL.flushResultSets(ctx);
		assertEquals(2, second.fetch);
		assertEquals(5, ctx.rs_count);
		assertNotEquals(0, second.error);
		assertEquals(second.error, ctx.error);
	}

	@Test
	public void errorSlowSqlAndNestedExecute() {
		Object stat = TraceSQL.start(new Object(), "update t", 0);
		SqlStepX step = ctx.sql;
		// a driver's execute calling another hooked one is one step
		assertNull(TraceSQL.start(new Object(), "inner", 0));
		TraceSQL.end(-1, null, null);
		assertSame(step, ctx.sql);
		// The exception sets the step's error, which the transaction also takes, and ctx.sql is
		// cleared.
		TraceSQL.end(-1, stat, new IllegalStateException("boom"));
		assertNull(ctx.sql);
		assertNotEquals(0, step.error);
		assertEquals(step.error, ctx.error);

		// A time limit of -1 makes every execute count as slow, giving an error code different
		// from the exception's.
		conf.profile_error_sql_time_max = -1;
		stat = TraceSQL.start(new Object(), "select slow", 0);
		SqlStepX slow = ctx.sql;
		TraceSQL.end(-1, stat, null);
		assertNotEquals(0, slow.error);
		assertNotEquals(step.error, slow.error);
		assertEquals(step.error, ctx.error); // the transaction keeps its first error
		// Only the two outer executes are counted; the nested one is not.
		assertEquals(2, ctx.sql_count);
	}

	@Test
	public void anOpenThatGivesNoConnectionIsNotSent() {
		TraceSQL.endOpen(null, TraceSQL.startOpen("jdbc:h2:mem:x"), null); // a driver that declines the URL
		TraceSQL.endOpen(new Object(), TraceSQL.startOpen("jdbc:h2:mem:x"), null);
		Object stat = TraceSQL.startOpen("jdbc:h2:mem:x");
		TraceSQL.endOpen(stat, stat, null); // a connection class's constructor
		// The steps are encoded and decoded before counting, so the check covers what would go on
		// the wire.
		assertEquals(2, Step.toObjects(Step.toBytes(ctx.profile.getSteps())).length);
	}

	/**
	 * The prepared-statement hooks are given this class; its one field is named __wtap__.
	 */
	public static class Ps {
		public Object __wtap__;
	}

	@Test
	public void preparedStepCarriesItsParamsAndUpdateCount() throws Exception {
		Ps ps = new Ps();
		// The SQL text attached here is what start uses when passed a null SQL: the step's hash is
		// the hash of this text.
		TraceSQL.prepareInitAttach(ps, "update t set a=? where b=? and c=?");
		conf.profile_sql_param_enabled = true;
		conf.profile_update_count = true;
		try {
			TraceSQL.setParam(ps, 1, "x");
			TraceSQL.setParam(ps, 3, null);
			Object stat = TraceSQL.start(ps, null, 1);
			SqlStepX step = ctx.sql;
			TraceSQL.end(2, stat, null);
			assertEquals(HashUtil.hash("update t set a=? where b=? and c=?"), step.hash);
			assertEquals(1, step.xtype);
			// Parameter 1 is quoted, the unset parameter 2 is empty, and the null parameter 3 is
			// written as null.
			assertEquals("'x',,null", new String(step.p1, "UTF-8"));
			// updated takes end's first argument only while profile_update_count is on; with it
			// off it stays -1.
			assertEquals(2, step.updated);

			conf.profile_sql_param_enabled = false;
			conf.profile_update_count = false;
			stat = TraceSQL.start(ps, null, 1);
			step = ctx.sql;
			TraceSQL.end(2, stat, null);
			assertNull(step.p1);
			assertEquals(-1, step.updated);
		} finally {
			conf.profile_sql_param_enabled = false;
			conf.profile_update_count = false;
		}
	}
}
