package valvadex.agent.trace.sql;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.error.SLOW_SQL;
import valvadex.error.TOO_MANY_RECORDS;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Entry points of the JDBC hooks and of the 004 statement wrappers, on the thread's trace context
 * (TraceSQLAsync finds the context otherwise and calls the bodies here). Each entry catches
 * Throwable, so tracing never changes the traced call.
 */
public class TraceSQL {
	/**
	 * Null while no tracer that can see java.sql is loaded: statements are then traced without the
	 * database URL hash and connections are not wrapped.
	 */
	public static ISqlTrace isql = SqlTraceFactory.java8;

	private static Configure conf = Configure.getInstance();

	/**
	 * What a prepared statement keeps in its JdbcAsm.PSTMT_PARAM_FIELD: its SQL and the text of
	 * each bound parameter by index.
	 */
	static class Attach {
		final String sql;
		String[] params = new String[0];

		Attach(String sql) {
			this.sql = sql;
		}
	}

	/**
	 * The parameter field of a class, searched from the class up, or null.
	 */
	private static final ClassValue<Field> FIELD = new ClassValue<Field>() {
		@Override
		protected Field computeValue(Class<?> c) {
			for (; c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(JdbcAsm.PSTMT_PARAM_FIELD);
					f.setAccessible(true);
					return f;
				} catch (Throwable e) {
				}
			}
			return null;
		}
	};

	/**
	 * Whether a statement class is a java.sql.CallableStatement, a type the agent cannot name.
	 */
	private static final ClassValue<Boolean> CALLABLE = new ClassValue<Boolean>() {
		@Override
		protected Boolean computeValue(Class<?> c) {
			try {
				return Class.forName("java.sql.CallableStatement", false, c.getClassLoader()).isAssignableFrom(c);
			} catch (Throwable e) {
				return false;
			}
		}
	};

	private static Attach attach(Object pstmt) throws Exception {
		Field f = FIELD.get(pstmt.getClass());
		return f == null ? null : (Attach) f.get(pstmt);
	}

	public static void prepareInitAttach(Object pstmt, String sql) {
		try {
			Field f = FIELD.get(pstmt.getClass());
			if (f != null)
				f.set(pstmt, new Attach(sql));
		} catch (Throwable t) {
		}
	}

	public static void setParam(Object pstmt, int idx, Object value) {
		if (conf.profile_sql_param_enabled == false || idx < 1)
			return;
		try {
			Attach a = attach(pstmt);
			if (a == null)
				return;
			if (idx >= a.params.length)
				a.params = Arrays.copyOf(a.params, idx + 1);
			String s = value == null ? "null" : StringUtil.limiting(value.toString(), conf.profile_sql_param_length);
			a.params[idx] = value instanceof String ? "'" + s + "'" : s;
		} catch (Throwable t) {
		}
	}

	private static byte[] params(Attach a) throws Exception {
		if (a.params.length < 2)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < a.params.length; i++) {
			if (i > 1)
				sb.append(',');
			if (a.params[i] != null)
				sb.append(a.params[i]);
		}
		return sb.toString().getBytes(conf._has_sql_param_encoding ? conf.profile_sql_param_encoding : "UTF-8");
	}

	/**
	 * xtype: 0 statement (sql is the executed text), 1 prepared, 2 callable (sql null: the text
	 * attached at prepare, or the wrapper's).
	 */
	public static Object start(Object stmt, String sql, int xtype) {
		return start(TraceContextManager.getLocalContext(), stmt, sql, xtype);
	}

	static Object start(TraceContext ctx, Object stmt, String sql, int xtype) {
		// One execute is one step: a driver's execute running another hooked one is traced once.
		if (ctx == null || ctx.sql != null || conf.sql_enabled == false)
			return null;
		try {
			Attach a = xtype == 0 ? null : attach(stmt);
			if (sql == null && a != null)
				sql = a.sql;
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			// A callable statement often runs the executes it inherits from the prepared one.
			step.xtype = (byte) (xtype == 1 && CALLABLE.get(stmt.getClass()) ? 2 : xtype);
			if (isql != null)
				step.dbc = isql.getUrlHashFromStatement(stmt);
			if (a != null && conf.profile_sql_param_enabled)
				step.p1 = params(a);
			if (conf.profile_sql_resource_enabled) {
				step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				if (conf.trace_malloc_step_enabled)
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
			if (sql != null) {
				step.hash = HashUtil.hash(sql);
				DataTextAgent.SQL.add(step.hash, sql);
				BuildPos.profileSqlPos(step, sql);
			}
			ctx.profile.push(step);
			ctx.sql = step;
			return ctx;
		} catch (Throwable t) {
			Logger.println("A301", 10, t);
			return null;
		}
	}

	/**
	 * updated: the rows an executeUpdate reported, -1 when unknown.
	 */
	public static void end(int updated, Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			TraceContext ctx = (TraceContext) stat;
			SqlStepX step = ctx.sql;
			ctx.sql = null;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			step.updated = conf.profile_update_count ? updated : -1;
			if (thr != null) {
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 2, step.hash);
			} else if (step.elapsed > conf.profile_error_sql_time_max) {
				step.error = StatError.getInstance().addError(SLOW_SQL.instance, SLOW_SQL.instance.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 2, step.hash);
			}
			if (ctx.error == 0)
				ctx.error = step.error;
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.executed_sqlhash = step.hash;
			if (updated > 0)
				StatSql.getInstance().addUpdate(step.dbc, step.hash, updated);
			StatSql.getInstance().addSqlTime(ctx.service_hash, step.dbc, step.hash, step.elapsed, step.error != 0);
			MeterSQL.getInstance().add(step.elapsed, step.error != 0);
			ctx.profile.pop(step);
		} catch (Throwable t) {
			Logger.println("A302", 10, t);
		}
	}

	/**
	 * Every ResultSet an execute or getResultSet returns: its rows are counted for the running
	 * step, or for the last one when it comes after the execute.
	 */
	public static Object getResultSet(Object rs) {
		return getResultSet(TraceContextManager.getLocalContext(), rs);
	}

	static Object getResultSet(TraceContext ctx, Object rs) {
		if (ctx == null || rs == null)
			return rs;
		try {
			int key = System.identityHashCode(rs);
			if (ctx.resultsql.containsKey(key))
				return rs;
			SqlStepX step = ctx.sql != null ? ctx.sql : lastStep(ctx);
			if (step != null)
				ctx.resultsql.put(key, new ResultStat(rs, step, ctx.getElapsedTime()));
		} catch (Throwable t) {
		}
		return rs;
	}

	private static SqlStepX lastStep(TraceContext ctx) {
		Step[] steps = ctx.profile.getLastSteps(3);
		for (int i = steps == null ? 0 : steps.length; --i >= 0;) {
			if (steps[i] instanceof SqlStepX && ((SqlStepX) steps[i]).hash == ctx.executed_sqlhash)
				return (SqlStepX) steps[i];
		}
		return null;
	}

	public static void next(boolean hasRow, Object rs) {
		next(TraceContextManager.getLocalContext(), hasRow, rs);
	}

	static void next(TraceContext ctx, boolean hasRow, Object rs) {
		if (ctx == null)
			return;
		try {
			ResultStat r = ctx.working_rstat;
			if (ctx.working_rs != rs) {
				r = ctx.resultsql.get(System.identityHashCode(rs));
				if (r == null || r.rs != rs)
					return;
				ctx.working_rs = rs;
				ctx.working_rstat = r;
			}
			r.last_time = ctx.getElapsedTime();
			if (hasRow)
				r.count++;
		} catch (Throwable t) {
		}
	}

	public static void closeResultSet(Object rs) {
		closeResultSet(TraceContextManager.getLocalContext(), rs);
	}

	static void closeResultSet(TraceContext ctx, Object rs) {
		if (ctx == null)
			return;
		try {
			ResultStat r = ctx.resultsql.remove(System.identityHashCode(rs));
			if (ctx.working_rs == rs) {
				ctx.working_rs = null;
				ctx.working_rstat = null;
			}
			if (r != null)
				fetch(ctx, r);
		} catch (Throwable t) {
			Logger.println("A303", 10, t);
		}
	}

	/**
	 * Called when the transaction ends: the result sets still open count as fetched.
	 */
	public static void flushResultSets(TraceContext ctx) {
		try {
			Enumeration<ResultStat> en = ctx.resultsql.values();
			while (en.hasMoreElements())
				fetch(ctx, en.nextElement());
			ctx.resultsql.clear();
			ctx.working_rs = null;
			ctx.working_rstat = null;
		} catch (Throwable t) {
			Logger.println("A304", 10, t);
		}
	}

	private static void fetch(TraceContext ctx, ResultStat r) {
		SqlStepX step = r.step;
		int time = r.last_time - r.start_time;
		step.fetch += r.count;
		step.fetch_time += time;
		ctx.rs_count += r.count;
		ctx.rs_time += time;
		StatSql.getInstance().addFetch(step.dbc, step.hash, r.count, time);
		MeterSQL.getInstance().addFetch(r.count, time);
		if (r.count > conf.profile_error_jdbc_fetch_max && step.error == 0) {
			step.error = StatError.getInstance().addError(TOO_MANY_RECORDS.instance, TOO_MANY_RECORDS.instance.getMessage(),
					ctx.service_hash, ctx.profile, (byte) 2, step.hash);
			if (ctx.error == 0)
				ctx.error = step.error;
		}
	}

	/**
	 * url: the open method's first String argument (the JDBC URL of Driver.connect), else its class.
	 */
	public static Object startOpen(String url) {
		return startOpen(TraceContextManager.getLocalContext(), url);
	}

	static Object startOpen(TraceContext ctx, String url) {
		// A pool opening a driver connection inside getConnection is one open.
		if (ctx == null || ctx.db_opening)
			return null;
		try {
			MessageStep step = null;
			if (conf.profile_connection_open_enabled) {
				step = new MessageStep();
				step.start_time = ctx.getElapsedTime();
				String text = "OPEN-DBC " + url;
				step.hash = HashUtil.hash(text);
				DataTextAgent.MESSAGE.add(step.hash, text);
				ctx.profile.push(step);
			}
			ctx.db_opening = true;
			return new Object[] { ctx, step };
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns the connection, wrapped with trace_dbc_wrap_enabled. A constructor hands its stat for
	 * the connection it made, which is not wrapped.
	 */
	public static Object endOpen(Object conn, Object stat, Throwable thr) {
		if (stat == null)
			return conn;
		try {
			TraceContext ctx = (TraceContext) ((Object[]) stat)[0];
			MessageStep step = (MessageStep) ((Object[]) stat)[1];
			ctx.db_opening = false;
			if (step != null) {
				step.time = ctx.getElapsedTime() - step.start_time;
				ctx.profile.pop(step);
				// a driver that declines the URL returns no connection: its open is not sent
				step.drop = conn == null && thr == null;
			}
			if (thr != null) {
				long error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 2, 0);
				if (ctx.error == 0)
					ctx.error = error;
			}
			if (conn != null && conn != stat && isql != null && conf.trace_dbc_wrap_enabled)
				return isql.wrapConnection(conn, isql.getURLHashFromConnection(conn));
		} catch (Throwable t) {
			Logger.println("A305", 10, t);
		}
		return conn;
	}
}
