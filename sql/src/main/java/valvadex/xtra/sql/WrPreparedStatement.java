/*
 * Wraps a driver's PreparedStatement so that each execute method is reported to TraceSQL with the
 * SQL text given at construction, while parameter setting, batching and metadata calls go straight
 * to the wrapped statement. Each execute method opens a trace with TraceSQL.start before calling
 * the driver, then passes the driver's result and the start handle to end. On any Throwable it
 * calls TraceSQL.end(-1, stat, t) and rethrows. Parameters and batches are set first, and only the
 * execute call that follows is recorded; WrCallableStatement extends this class and gets the same
 * tracing.
 */
package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import valvadex.agent.trace.sql.TraceSQL;

public class WrPreparedStatement extends WrStatement implements PreparedStatement {
	/**
	 * The wrapped statement, kept with its PreparedStatement type for the calls below; the same
	 * object is also handed to WrStatement.
	 */
	private final PreparedStatement p;
	/**
	 * SQL text supplied by whoever built the wrapper, never read back from the driver; every
	 * TraceSQL.start in this class receives it unchanged.
	 */
	private final String sql;

	public WrPreparedStatement(PreparedStatement p, String sql) {
		super(p);
		this.p = p;
		this.sql = sql;
	}

	/**
	 * addBatch only queues the current parameter set in the driver; nothing is traced until
	 * executeBatch.
	 */
	public void addBatch() throws SQLException {
		p.addBatch();
	}

	public void clearParameters() throws SQLException {
		p.clearParameters();
	}

	/**
	 * start comes before the driver call, so the driver's work happens after the trace is opened.
	 * The catch takes Throwable, runtime exceptions and errors included, so a failed call still
	 * reaches TraceSQL.end. throw t compiles because Java rethrows only what the try block can
	 * raise, here SQLException or unchecked throwables.
	 */
	public boolean execute() throws SQLException {
		Object stat = TraceSQL.start(p, sql, 1);
		try {
			// end sees the driver's value only after execute returns normally, and whatever end
			// returns is what the caller gets.
			return end(p.execute(), stat);
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	/**
	 * The whole batch is traced as one run, with the same sql and the same third argument 1 as the
	 * other execute methods; the update-count array goes through end.
	 */
	public int[] executeBatch() throws SQLException {
		Object stat = TraceSQL.start(p, sql, 1);
		try {
			return end(p.executeBatch(), stat);
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	/**
	 * Same pattern as executeUpdate, with a long count for drivers that report more rows than an
	 * int holds.
	 */
	public long executeLargeUpdate() throws SQLException {
		Object stat = TraceSQL.start(p, sql, 1);
		try {
			return end(p.executeLargeUpdate(), stat);
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	/**
	 * The ResultSet is returned as end gives it back; rows the caller fetches later go through
	 * that object, not through this method's trace.
	 */
	public ResultSet executeQuery() throws SQLException {
		Object stat = TraceSQL.start(p, sql, 1);
		try {
			return end(p.executeQuery(), stat);
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	public int executeUpdate() throws SQLException {
		Object stat = TraceSQL.start(p, sql, 1);
		try {
			return end(p.executeUpdate(), stat);
		} catch (Throwable t) {
			TraceSQL.end(-1, stat, t);
			throw t;
		}
	}

	/**
	 * Metadata calls run no SQL and are forwarded without a trace.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return p.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return p.getParameterMetaData();
	}

	/**
	 * Setters forward each value with its 1-based index and record nothing themselves; under JDBC
	 * the values stay in the driver statement across executes until they are replaced or cleared.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		p.setArray(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		p.setAsciiStream(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		p.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		p.setAsciiStream(parameterIndex, x, length);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		p.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		p.setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		p.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		p.setBinaryStream(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		p.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		p.setBlob(parameterIndex, inputStream);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		p.setBlob(parameterIndex, inputStream, length);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		p.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		p.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		p.setBytes(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		p.setCharacterStream(parameterIndex, reader);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		p.setCharacterStream(parameterIndex, reader, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		p.setCharacterStream(parameterIndex, reader, length);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		p.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		p.setClob(parameterIndex, reader);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		p.setClob(parameterIndex, reader, length);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		p.setDate(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		p.setDate(parameterIndex, x, cal);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		p.setDouble(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		p.setFloat(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		p.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		p.setLong(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		p.setNCharacterStream(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		p.setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		p.setNClob(parameterIndex, value);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		p.setNClob(parameterIndex, reader);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		p.setNClob(parameterIndex, reader, length);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		p.setNString(parameterIndex, value);
	}

	/**
	 * A bare null has no SQL type, so the java.sql.Types code goes with it; the typeName form is
	 * for user-defined or REF parameters.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		p.setNull(parameterIndex, sqlType);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		p.setNull(parameterIndex, sqlType, typeName);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		p.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		p.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		p.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		p.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		p.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		p.setRef(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		p.setRowId(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		p.setSQLXML(parameterIndex, xmlObject);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		p.setShort(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		p.setString(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		p.setTime(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		p.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		p.setTimestamp(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		p.setTimestamp(parameterIndex, x, cal);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		p.setURL(parameterIndex, x);
	}

	/**
	 * Forwarded untouched like the other setters; the stream is read by the driver, not here.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		p.setUnicodeStream(parameterIndex, x, length);
	}
}
