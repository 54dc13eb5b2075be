/*
 * Forwards each call to the TraceSQL method of the same name. start, getResultSet, next,
 * closeResultSet and startOpen first fetch the current async context from TraceContextManager and
 * pass it as the leading argument. end, prepareInitAttach, setParam and endOpen pass their
 * arguments through unchanged.
 */
package valvadex.agent.trace.sql;

import valvadex.agent.trace.TraceContextManager;

/**
 * TraceSQL's entries on the current async context (JdbcAsm picks this class with
 * -Dvalvadex.play2).
 */
public class TraceSQLAsync {
	public static Object start(Object stmt, String sql, int xtype) {
		return TraceSQL.start(TraceContextManager.getCurrentAsyncContext(), stmt, sql, xtype);
	}

	/**
	 * No context is looked up here, because TraceSQL.end takes the same three arguments this
	 * method receives.
	 */
	public static void end(int updated, Object stat, Throwable thr) {
		TraceSQL.end(updated, stat, thr);
	}

	public static Object getResultSet(Object rs) {
		return TraceSQL.getResultSet(TraceContextManager.getCurrentAsyncContext(), rs);
	}

	public static void next(boolean hasRow, Object rs) {
		TraceSQL.next(TraceContextManager.getCurrentAsyncContext(), hasRow, rs);
	}

	public static void closeResultSet(Object rs) {
		TraceSQL.closeResultSet(TraceContextManager.getCurrentAsyncContext(), rs);
	}

	public static void prepareInitAttach(Object pstmt, String sql) {
		TraceSQL.prepareInitAttach(pstmt, sql);
	}

	public static void setParam(Object pstmt, int idx, Object value) {
		TraceSQL.setParam(pstmt, idx, value);
	}

	/**
	 * The object TraceSQL.startOpen returns goes back to the caller unchanged.
	 */
	public static Object startOpen(String url) {
		return TraceSQL.startOpen(TraceContextManager.getCurrentAsyncContext(), url);
	}

	public static Object endOpen(Object conn, Object stat, Throwable thr) {
		return TraceSQL.endOpen(conn, stat, thr);
	}
}
