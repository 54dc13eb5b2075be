package valvadex.xtra.sql;

import java.sql.*;

import valvadex.agent.trace.sql.TraceSQL;

/** With trace_sql_wrapper_enabled; the wrappers are not hooked, so they report to TraceSQL. */
public class WrStatement implements Statement {
	interface Exec<T> {
		T run() throws SQLException;
	}

	private final Statement s;

	public WrStatement(Statement s) {
		this.s = s;
	}

	/** xtype 0 statement, 1 prepared (TraceSQL tells a callable one by its class). */
	<T> T trace(String sql, int xtype, Exec<T> exec) throws SQLException {
		Object stat = TraceSQL.start(s, sql, xtype);
		try {
			T r = exec.run();
			if (r instanceof ResultSet)
				r = (T) TraceSQL.getResultSet(r);
			TraceSQL.end(r instanceof Number ? ((Number) r).intValue() : -1, stat, null);
			return r;
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	public void addBatch(String x) throws SQLException { s.addBatch(x); }
	public void cancel() throws SQLException { s.cancel(); }
	public void clearBatch() throws SQLException { s.clearBatch(); }
	public void clearWarnings() throws SQLException { s.clearWarnings(); }
	public void close() throws SQLException { s.close(); }
	public void closeOnCompletion() throws SQLException { s.closeOnCompletion(); }
	public boolean execute(String x) throws SQLException { return trace(x,0,() -> s.execute(x)); }
	public boolean execute(String x,int y) throws SQLException { return trace(x,0,() -> s.execute(x,y)); }
	public boolean execute(String x,int[] y) throws SQLException { return trace(x,0,() -> s.execute(x,y)); }
	public boolean execute(String x,String[] y) throws SQLException { return trace(x,0,() -> s.execute(x,y)); }
	public int[] executeBatch() throws SQLException { return s.executeBatch(); }
	public long[] executeLargeBatch() throws SQLException { return s.executeLargeBatch(); }
	public long executeLargeUpdate(String x) throws SQLException { return trace(x,0,() -> s.executeLargeUpdate(x)); }
	public long executeLargeUpdate(String x,int y) throws SQLException { return trace(x,0,() -> s.executeLargeUpdate(x,y)); }
	public long executeLargeUpdate(String x,int[] y) throws SQLException { return trace(x,0,() -> s.executeLargeUpdate(x,y)); }
	public long executeLargeUpdate(String x,String[] y) throws SQLException { return trace(x,0,() -> s.executeLargeUpdate(x,y)); }
	public ResultSet executeQuery(String x) throws SQLException { return trace(x,0,() -> s.executeQuery(x)); }
	public int executeUpdate(String x) throws SQLException { return trace(x,0,() -> s.executeUpdate(x)); }
	public int executeUpdate(String x,int y) throws SQLException { return trace(x,0,() -> s.executeUpdate(x,y)); }
	public int executeUpdate(String x,int[] y) throws SQLException { return trace(x,0,() -> s.executeUpdate(x,y)); }
	public int executeUpdate(String x,String[] y) throws SQLException { return trace(x,0,() -> s.executeUpdate(x,y)); }
	public Connection getConnection() throws SQLException { return s.getConnection(); }
	public int getFetchDirection() throws SQLException { return s.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return s.getFetchSize(); }
	public ResultSet getGeneratedKeys() throws SQLException { return s.getGeneratedKeys(); }
	public long getLargeMaxRows() throws SQLException { return s.getLargeMaxRows(); }
	public long getLargeUpdateCount() throws SQLException { return s.getLargeUpdateCount(); }
	public int getMaxFieldSize() throws SQLException { return s.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return s.getMaxRows(); }
	public boolean getMoreResults() throws SQLException { return s.getMoreResults(); }
	public boolean getMoreResults(int x) throws SQLException { return s.getMoreResults(x); }
	public int getQueryTimeout() throws SQLException { return s.getQueryTimeout(); }
	public ResultSet getResultSet() throws SQLException { return (ResultSet) TraceSQL.getResultSet(s.getResultSet()); }
	public int getResultSetConcurrency() throws SQLException { return s.getResultSetConcurrency(); }
	public int getResultSetHoldability() throws SQLException { return s.getResultSetHoldability(); }
	public int getResultSetType() throws SQLException { return s.getResultSetType(); }
	public int getUpdateCount() throws SQLException { return s.getUpdateCount(); }
	public SQLWarning getWarnings() throws SQLException { return s.getWarnings(); }
	public boolean isCloseOnCompletion() throws SQLException { return s.isCloseOnCompletion(); }
	public boolean isClosed() throws SQLException { return s.isClosed(); }
	public boolean isPoolable() throws SQLException { return s.isPoolable(); }
	public boolean isWrapperFor(Class<?> x) throws SQLException { return s.isWrapperFor(x); }
	public void setCursorName(String x) throws SQLException { s.setCursorName(x); }
	public void setEscapeProcessing(boolean x) throws SQLException { s.setEscapeProcessing(x); }
	public void setFetchDirection(int x) throws SQLException { s.setFetchDirection(x); }
	public void setFetchSize(int x) throws SQLException { s.setFetchSize(x); }
	public void setLargeMaxRows(long x) throws SQLException { s.setLargeMaxRows(x); }
	public void setMaxFieldSize(int x) throws SQLException { s.setMaxFieldSize(x); }
	public void setMaxRows(int x) throws SQLException { s.setMaxRows(x); }
	public void setPoolable(boolean x) throws SQLException { s.setPoolable(x); }
	public void setQueryTimeout(int x) throws SQLException { s.setQueryTimeout(x); }
	public <T> T unwrap(Class<T> x) throws SQLException { return s.unwrap(x); }
}
