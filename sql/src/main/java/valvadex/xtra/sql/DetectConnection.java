/*
 * Wraps a JDBC driver connection so the agent can watch how it is used, while every Connection
 * call is passed to the driver connection. On construction it reads the current thread's trace
 * context and takes its service hash. It stores the connection's identity hash in that context.
 * When duplicate checking is on, it records the owning thread id in a shared static map, and
 * reports an error and a profile message if another thread already holds that identity. It also
 * creates a leak tracker, which close() releases before clearing the thread-map entry and the
 * context identity and optionally adding a close step. Only the no-argument createStatement and
 * the single-argument prepareStatement and prepareCall return tracing wrappers, and only when that
 * option is enabled.
 */
package valvadex.xtra.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.ErrorData;
import valvadex.agent.util.LeakableObject;
import valvadex.error.CONNECTION_DUP_ALLOC;
import valvadex.error.CONNECTION_NOT_CLOSE;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntLongLinkedMap;

public class DetectConnection implements Connection {
	/**
	 * Flags are read from this shared instance at each call, not copied at construction.
	 */
	private static Configure conf = Configure.getInstance();

	/**
	 * Uses a per-connection error when full-stack leak tracing is on, or the shared error instance
	 * otherwise; close() releases it on every call, including repeated ones.
	 */
	private final LeakableObject leakTracker;
	/**
	 * Driver connection that every method forwards to.
	 */
	private Connection inner;

	/**
	 * Service hash of the trace context active at construction; it stays 0 when the thread has no
	 * context.
	 */
	private int service;
	private Step[] steps;
	/**
	 * Identity hash of the driver connection, used as the key in conToThread and written into the
	 * context's jdbc_identity.
	 */
	private int identity;

	/**
	 * Makes the cleanup in close() run once; isClosed() reports the driver's state, not this flag.
	 */
	private boolean isClosed = false;
	/**
	 * Database hash supplied by the caller, passed to the duplicate-allocation and leak records.
	 */
	private int dbc;

	public DetectConnection(Connection inner, int dbc) {
		this.inner = inner;
		this.dbc = dbc;
		this.identity = System.identityHashCode(inner);

		// A null context means no trace is active on this thread, so no service or identity is
		// recorded.
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			service = ctx.service_hash;
			ctx.jdbc_identity = identity;
		}
		if (conf.dbc_dup_event_enabled) {
			long thread = Thread.currentThread().getId();
			// put stores this thread's id and returns the previous one. For example, thread 12
			// wraps the connection and thread 15 wraps the same identity before close, so put
			// returns 12, the check sees 12 != 15, and an error is raised.
			long old = conToThread.put(identity, thread);
			if (old != 0 && old != thread) {
				ErrorData m = new ErrorData(
						new CONNECTION_DUP_ALLOC("Connection allocated to multi-threads"), 
						dbc, service, steps, conf.dbc_dup_event_fullstack_enabled);
				// The error record is queued on the async runner rather than reported inline.
				AsyncRunner.getInstance().add(m);

				if (ctx != null) {
					MessageStep p = new MessageStep();
					p.start_time = ctx.getElapsedTime();
					// The text is hashed and the hash-to-text pair is registered, so the profile
					// step carries only the hash.
					String key = "Connection allocated to multi-threads";
					p.hash = HashUtil.hash(key);
					DataTextAgent.MESSAGE.add(p.hash, key);
					ctx.profile.add(p);
				}
			}
		}
		// Full-stack mode creates a fresh error object here so its stack shows this allocation;
		// otherwise the shared instance is used with the full-stack flag false.
		if (conf.trace_dbc_leak_fullstack_enabled) {
			leakTracker = new LeakableObject(new CONNECTION_NOT_CLOSE("connection leak detected"), dbc,
					service, DateUtil.now(), steps,  true);
		} else {
			leakTracker = new LeakableObject(CONNECTION_NOT_CLOSE.instance, dbc,
					service, DateUtil.now(), steps,  false);
		}

	}


	public final void setReadOnly(boolean readOnly) throws SQLException {
		inner.setReadOnly(readOnly);
	}

	/**
	 * A failure of the driver close is thrown after the leak tracking, the thread map and the
	 * profile step are done; any other failure is dropped.
	 */
	public final void close() throws SQLException {
		SQLException closeError = null;
		try {
			try {
				// The driver is closed first, and its failure is only saved, so the agent
				// bookkeeping below still runs.
				inner.close();
			} catch (SQLException e) {
				closeError = e;
			}
			// Called before the isClosed check, so it runs on every close call.
			leakTracker.close();
			// A repeated close stops here, so the map removal and profile step happen once.
			if (isClosed) {
				return;
			}
			isClosed = true;
			
			if (conf.dbc_dup_event_enabled) {
				// Removing the entry keeps a later allocation of the same identity on another
				// thread from being reported as a duplicate.
				conToThread.remove(identity);
			}

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return;
			}
			
			if (conf.profile_dbc_close) {
				MessageStep p = new MessageStep();
				p.start_time = ctx.getElapsedTime();
				String key = "Close Connection";
				p.hash = HashUtil.hash(key);
				DataTextAgent.MESSAGE.add(p.hash, key);
				ctx.profile.add(p);
			}
			// Clears the identity in the closing thread's context, which may differ from the
			// context active at construction.
			ctx.jdbc_identity = 0;
			
		} catch (Throwable e) {
		} finally {
			if (closeError != null)
				throw closeError;
		}
	}


	public final boolean isReadOnly() throws SQLException {
		return inner.isReadOnly();
	}

	/**
	 * Wrapped only when the SQL wrapper option is on; the overloads that take result-set arguments
	 * always return the driver's statement.
	 */
	public final Statement createStatement() throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			return new WrStatement(inner.createStatement());
		} else {
			return inner.createStatement();
		}
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency);
	}

	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return inner.prepareStatement(sql, autoGeneratedKeys);
	}

	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return inner.prepareStatement(sql, columnIndexes);
	}

	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return inner.prepareStatement(sql, columnNames);
	}

	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			// The SQL text is passed along so the wrapper has it for tracing.
			return new WrPreparedStatement(inner.prepareStatement(sql), sql);
		} else {
			return inner.prepareStatement(sql);
		}
	}

	public final CallableStatement prepareCall(String sql) throws SQLException {
		if (conf.trace_sql_wrapper_enabled) {
			// Same rule as prepareStatement: wrapped only when the SQL wrapper option is on, and
			// only this one-argument overload.
			return new WrCallableStatement(inner.prepareCall(sql), sql);
		} else {
			return inner.prepareCall(sql);
		}
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public final String nativeSQL(String sql) throws SQLException {
		return inner.nativeSQL(sql);
	}

	public final void setAutoCommit(boolean auto) throws SQLException {
		inner.setAutoCommit(auto);
	}

	public final boolean getAutoCommit() throws SQLException {
		return inner.getAutoCommit();
	}

	public final void commit() throws SQLException {
		inner.commit();
	}

	public final void rollback(Savepoint savepoint) throws SQLException {
		inner.rollback(savepoint);
	}

	public final void rollback() throws SQLException {
		inner.rollback();
	}

	public final boolean isClosed() throws SQLException {
		return inner.isClosed();
	}

	public final DatabaseMetaData getMetaData() throws SQLException {
		return inner.getMetaData();
	}

	public final void setCatalog(String catalog) throws SQLException {
		inner.setCatalog(catalog);
	}

	public final String getCatalog() throws SQLException {
		return inner.getCatalog();
	}

	public final void setTransactionIsolation(int level) throws SQLException {
		inner.setTransactionIsolation(level);
	}

	public final int getTransactionIsolation() throws SQLException {
		return inner.getTransactionIsolation();
	}

	public final SQLWarning getWarnings() throws SQLException {
		return inner.getWarnings();
	}

	public final void clearWarnings() throws SQLException {
		inner.clearWarnings();
	}

	public final Map getTypeMap() throws SQLException {
		return inner.getTypeMap();
	}

	/**
	 * Delegates to the driver, so unwrap and isWrapperFor answer for the driver's chain rather
	 * than this wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return inner.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return inner.isWrapperFor(iface);
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		inner.setTypeMap(map);
	}

	public final void setHoldability(int holdability) throws SQLException {
		inner.setHoldability(holdability);
	}

	public final int getHoldability() throws SQLException {
		return inner.getHoldability();
	}

	public final Savepoint setSavepoint() throws SQLException {
		return inner.setSavepoint();
	}

	public final Savepoint setSavepoint(String name) throws SQLException {
		return inner.setSavepoint(name);
	}

	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		inner.releaseSavepoint(savepoint);
	}

	public final Clob createClob() throws SQLException {
		return inner.createClob();
	}

	public final Blob createBlob() throws SQLException {
		return inner.createBlob();
	}

	public final NClob createNClob() throws SQLException {
		return inner.createNClob();
	}

	public final SQLXML createSQLXML() throws SQLException {
		return inner.createSQLXML();
	}

	public final boolean isValid(int timeout) throws SQLException {
		return inner.isValid(timeout);
	}

	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		inner.setClientInfo(properties);
	}

	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		inner.setClientInfo(name, value);
	}

	public final Properties getClientInfo() throws SQLException {
		return inner.getClientInfo();
	}

	public final String getClientInfo(String name) throws SQLException {
		return inner.getClientInfo(name);
	}

	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return inner.createArrayOf(typeName, elements);
	}

	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return inner.createStruct(typeName, attributes);
	}


	public void setSchema(String schema) throws SQLException {
		inner.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return inner.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		inner.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		inner.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return inner.getNetworkTimeout();
	}
	
	@Override
	public String toString() {
		// Returns the driver's text, so logs show the underlying connection.
		return inner.toString();
	}
	
	/**
	 * Shared by all instances; maps connection identity hash to thread id, with a size limit of
	 * 5000 set through setMax.
	 */
	static IntLongLinkedMap conToThread = new IntLongLinkedMap().setMax(5000);

}
