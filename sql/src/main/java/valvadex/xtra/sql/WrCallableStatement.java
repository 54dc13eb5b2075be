/*
 * Wraps a driver's CallableStatement so that a stored-procedure call runs through the traced
 * execute methods inherited from WrPreparedStatement, while everything specific to callable
 * statements is handed straight to the wrapped object. The constructor passes the statement and
 * its SQL text up to WrPreparedStatement and keeps its own reference for the callable-only calls.
 * The usual JDBC order holds: register OUT parameters and set inputs, execute through the
 * inherited methods, then read OUT values with the getters and wasNull. No method declared here
 * calls TraceSQL, so of the whole call only the execute step is recorded.
 */
package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {
	/**
	 * The same object given to super, kept with its CallableStatement type so the OUT-parameter
	 * and named-parameter calls below reach it without a cast; being final, the wrapper stays
	 * bound to one statement for its whole life.
	 */
	private final CallableStatement c;

	/**
	 * sql is not read here; it goes to WrPreparedStatement, which hands it to TraceSQL whenever an
	 * execute method runs. The traced execute path and the calls below both use this one argument,
	 * so they act on the same driver statement.
	 */
	public WrCallableStatement(CallableStatement c, String sql) {
		super(c, sql);
		this.c = c;
	}

	/**
	 * Getters read OUT or INOUT values, which the driver holds only after an execute has run. Any
	 * SQLException the driver raises, for example for an index never registered, passes through
	 * unchanged, since nothing here catches it.
	 */
	public Array getArray(int parameterIndex) throws SQLException {
		return c.getArray(parameterIndex);
	}

	/**
	 * Name-based getters find the parameter by the procedure's declared name instead of its
	 * 1-based position; both forms reach the same driver object.
	 */
	public Array getArray(String parameterName) throws SQLException {
		return c.getArray(parameterName);
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return c.getBigDecimal(parameterIndex);
	}

	/**
	 * The scale is forwarded as given, so fixing the result to that many digits after the point, 2
	 * in a call like getBigDecimal(1, 2), is the driver's job.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return c.getBigDecimal(parameterIndex, scale);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return c.getBigDecimal(parameterName);
	}

	public Blob getBlob(int parameterIndex) throws SQLException {
		return c.getBlob(parameterIndex);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		return c.getBlob(parameterName);
	}

	/**
	 * Primitive getters cannot return null: for SQL NULL JDBC gives false, 0 or 0.0, and only a
	 * following wasNull call tells that case apart from a real zero.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return c.getBoolean(parameterIndex);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return c.getBoolean(parameterName);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return c.getByte(parameterIndex);
	}

	public byte getByte(String parameterName) throws SQLException {
		return c.getByte(parameterName);
	}

	/**
	 * Byte arrays, Blob, Clob, Reader and other results are whatever objects the driver returns;
	 * this class wraps none of them, so reads made through them are not traced.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return c.getBytes(parameterIndex);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return c.getBytes(parameterName);
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		return c.getCharacterStream(parameterIndex);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return c.getCharacterStream(parameterName);
	}

	public Clob getClob(int parameterIndex) throws SQLException {
		return c.getClob(parameterIndex);
	}

	public Clob getClob(String parameterName) throws SQLException {
		return c.getClob(parameterName);
	}

	/**
	 * The Calendar forms let the driver build the date, time or timestamp in that calendar's time
	 * zone instead of the JVM default; cal is forwarded untouched, null included.
	 */
	public Date getDate(int parameterIndex) throws SQLException {
		return c.getDate(parameterIndex);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return c.getDate(parameterIndex, cal);
	}

	public Date getDate(String parameterName) throws SQLException {
		return c.getDate(parameterName);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return c.getDate(parameterName, cal);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return c.getDouble(parameterIndex);
	}

	public double getDouble(String parameterName) throws SQLException {
		return c.getDouble(parameterName);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return c.getFloat(parameterIndex);
	}

	public float getFloat(String parameterName) throws SQLException {
		return c.getFloat(parameterName);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return c.getInt(parameterIndex);
	}

	public int getInt(String parameterName) throws SQLException {
		return c.getInt(parameterName);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return c.getLong(parameterIndex);
	}

	public long getLong(String parameterName) throws SQLException {
		return c.getLong(parameterName);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return c.getNCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return c.getNCharacterStream(parameterName);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		return c.getNClob(parameterIndex);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		return c.getNClob(parameterName);
	}

	public String getNString(int parameterIndex) throws SQLException {
		return c.getNString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return c.getNString(parameterName);
	}

	/**
	 * Plain getObject uses the driver's default SQL-to-Java mapping; the Class form asks for one
	 * Java type, and the Map form applies the caller's type map to user-defined SQL types.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		return c.getObject(parameterIndex);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		return c.getObject(parameterIndex, type);
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		return c.getObject(parameterIndex, map);
	}

	public Object getObject(String parameterName) throws SQLException {
		return c.getObject(parameterName);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return c.getObject(parameterName, type);
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		return c.getObject(parameterName, map);
	}

	public Ref getRef(int parameterIndex) throws SQLException {
		return c.getRef(parameterIndex);
	}

	public Ref getRef(String parameterName) throws SQLException {
		return c.getRef(parameterName);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		return c.getRowId(parameterIndex);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		return c.getRowId(parameterName);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return c.getSQLXML(parameterIndex);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		return c.getSQLXML(parameterName);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return c.getShort(parameterIndex);
	}

	public short getShort(String parameterName) throws SQLException {
		return c.getShort(parameterName);
	}

	public String getString(int parameterIndex) throws SQLException {
		return c.getString(parameterIndex);
	}

	public String getString(String parameterName) throws SQLException {
		return c.getString(parameterName);
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return c.getTime(parameterIndex);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return c.getTime(parameterIndex, cal);
	}

	public Time getTime(String parameterName) throws SQLException {
		return c.getTime(parameterName);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return c.getTime(parameterName, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return c.getTimestamp(parameterIndex);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return c.getTimestamp(parameterIndex, cal);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return c.getTimestamp(parameterName);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return c.getTimestamp(parameterName, cal);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		return c.getURL(parameterIndex);
	}

	public URL getURL(String parameterName) throws SQLException {
		return c.getURL(parameterName);
	}

	/**
	 * registerOutParameter must come before the call runs through the inherited execute methods.
	 * sqlType is a java.sql.Types constant; the scale form sets the digits after the point for
	 * NUMERIC or DECIMAL results, and the typeName form names a user-defined or REF type.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		c.registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		c.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		c.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * The SQLType overloads mirror the int forms above, taking for example a JDBCType value; they
	 * are forwarded the same way and register nothing of their own.
	 */
	public void registerOutParameter(int parameterIndex, SQLType sqlType) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, int scale) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType, scale);
	}

	public void registerOutParameter(int parameterIndex, SQLType sqlType, String typeName) throws SQLException {
		c.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType) throws SQLException {
		c.registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType, int scale) throws SQLException {
		c.registerOutParameter(parameterName, sqlType, scale);
	}

	public void registerOutParameter(String parameterName, SQLType sqlType, String typeName) throws SQLException {
		c.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * Setters by name exist only on CallableStatement, so they are declared here and go to c,
	 * while the index-based setters are inherited from WrPreparedStatement; like those, they
	 * record nothing with TraceSQL.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		c.setAsciiStream(parameterName, x);
	}

	/**
	 * The stream is consumed by the driver, not by this wrapper, so it stays the caller's to keep
	 * open until the driver is done with it; the int and long lengths are passed on as given.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		c.setAsciiStream(parameterName, x, length);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		c.setAsciiStream(parameterName, x, length);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		c.setBigDecimal(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		c.setBinaryStream(parameterName, x);
	}

	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		c.setBinaryStream(parameterName, x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		c.setBinaryStream(parameterName, x, length);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		c.setBlob(parameterName, inputStream);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		c.setBlob(parameterName, inputStream, length);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		c.setBlob(parameterName, x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		c.setBoolean(parameterName, x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		c.setByte(parameterName, x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		c.setBytes(parameterName, x);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		c.setCharacterStream(parameterName, reader);
	}

	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		c.setCharacterStream(parameterName, reader, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		c.setCharacterStream(parameterName, reader, length);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		c.setClob(parameterName, reader);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		c.setClob(parameterName, reader, length);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		c.setClob(parameterName, x);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		c.setDate(parameterName, x);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		c.setDate(parameterName, x, cal);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		c.setDouble(parameterName, x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		c.setFloat(parameterName, x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		c.setInt(parameterName, x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		c.setLong(parameterName, x);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		c.setNCharacterStream(parameterName, value);
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		c.setNCharacterStream(parameterName, value, length);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		c.setNClob(parameterName, reader);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		c.setNClob(parameterName, reader, length);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		c.setNClob(parameterName, value);
	}

	public void setNString(String parameterName, String value) throws SQLException {
		c.setNString(parameterName, value);
	}

	/**
	 * setNull needs the java.sql.Types code because a bare null carries no SQL type; the typeName
	 * form names a user-defined or REF type.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		c.setNull(parameterName, sqlType);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		c.setNull(parameterName, sqlType, typeName);
	}

	/**
	 * Without a target type, x is converted by the driver's default mapping for its Java class;
	 * the overloads below add a target type and, for some types, a scale or length.
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		c.setObject(parameterName, x);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		c.setObject(parameterName, x, targetSqlType);
	}

	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		c.setObject(parameterName, x, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		c.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * scaleOrLength is forwarded whole: it means digits after the point for DECIMAL or NUMERIC
	 * targets, and a length for stream or reader values.
	 */
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength)
			throws SQLException {
		c.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		c.setRowId(parameterName, x);
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		c.setSQLXML(parameterName, xmlObject);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		c.setShort(parameterName, x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		c.setString(parameterName, x);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		c.setTime(parameterName, x);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		c.setTime(parameterName, x, cal);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		c.setTimestamp(parameterName, x);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		c.setTimestamp(parameterName, x, cal);
	}

	public void setURL(String parameterName, URL val) throws SQLException {
		c.setURL(parameterName, val);
	}

	/**
	 * wasNull answers for the last OUT parameter read through a getter, so it belongs right after
	 * that getter and before any other read; for example, after getInt(2) returns 0, it tells
	 * whether the value was SQL NULL.
	 */
	public boolean wasNull() throws SQLException {
		return c.wasNull();
	}
}
