package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {
	private final CallableStatement c;

	public WrCallableStatement(CallableStatement c, String sql) {
		super(c, sql);
		this.c = c;
	}

	public Array getArray(int x) throws SQLException { return c.getArray(x); }
	public Array getArray(String x) throws SQLException { return c.getArray(x); }
	public BigDecimal getBigDecimal(int x) throws SQLException { return c.getBigDecimal(x); }
	public BigDecimal getBigDecimal(int x,int y) throws SQLException { return c.getBigDecimal(x,y); }
	public BigDecimal getBigDecimal(String x) throws SQLException { return c.getBigDecimal(x); }
	public Blob getBlob(int x) throws SQLException { return c.getBlob(x); }
	public Blob getBlob(String x) throws SQLException { return c.getBlob(x); }
	public boolean getBoolean(int x) throws SQLException { return c.getBoolean(x); }
	public boolean getBoolean(String x) throws SQLException { return c.getBoolean(x); }
	public byte getByte(int x) throws SQLException { return c.getByte(x); }
	public byte getByte(String x) throws SQLException { return c.getByte(x); }
	public byte[] getBytes(int x) throws SQLException { return c.getBytes(x); }
	public byte[] getBytes(String x) throws SQLException { return c.getBytes(x); }
	public Reader getCharacterStream(int x) throws SQLException { return c.getCharacterStream(x); }
	public Reader getCharacterStream(String x) throws SQLException { return c.getCharacterStream(x); }
	public Clob getClob(int x) throws SQLException { return c.getClob(x); }
	public Clob getClob(String x) throws SQLException { return c.getClob(x); }
	public Date getDate(int x) throws SQLException { return c.getDate(x); }
	public Date getDate(int x,Calendar y) throws SQLException { return c.getDate(x,y); }
	public Date getDate(String x) throws SQLException { return c.getDate(x); }
	public Date getDate(String x,Calendar y) throws SQLException { return c.getDate(x,y); }
	public double getDouble(int x) throws SQLException { return c.getDouble(x); }
	public double getDouble(String x) throws SQLException { return c.getDouble(x); }
	public float getFloat(int x) throws SQLException { return c.getFloat(x); }
	public float getFloat(String x) throws SQLException { return c.getFloat(x); }
	public int getInt(int x) throws SQLException { return c.getInt(x); }
	public int getInt(String x) throws SQLException { return c.getInt(x); }
	public long getLong(int x) throws SQLException { return c.getLong(x); }
	public long getLong(String x) throws SQLException { return c.getLong(x); }
	public Reader getNCharacterStream(int x) throws SQLException { return c.getNCharacterStream(x); }
	public Reader getNCharacterStream(String x) throws SQLException { return c.getNCharacterStream(x); }
	public NClob getNClob(int x) throws SQLException { return c.getNClob(x); }
	public NClob getNClob(String x) throws SQLException { return c.getNClob(x); }
	public String getNString(int x) throws SQLException { return c.getNString(x); }
	public String getNString(String x) throws SQLException { return c.getNString(x); }
	public Object getObject(int x) throws SQLException { return c.getObject(x); }
	public <T> T getObject(int x,Class<T> y) throws SQLException { return c.getObject(x,y); }
	public Object getObject(int x,Map<String, Class<?>> y) throws SQLException { return c.getObject(x,y); }
	public Object getObject(String x) throws SQLException { return c.getObject(x); }
	public <T> T getObject(String x,Class<T> y) throws SQLException { return c.getObject(x,y); }
	public Object getObject(String x,Map<String, Class<?>> y) throws SQLException { return c.getObject(x,y); }
	public Ref getRef(int x) throws SQLException { return c.getRef(x); }
	public Ref getRef(String x) throws SQLException { return c.getRef(x); }
	public RowId getRowId(int x) throws SQLException { return c.getRowId(x); }
	public RowId getRowId(String x) throws SQLException { return c.getRowId(x); }
	public SQLXML getSQLXML(int x) throws SQLException { return c.getSQLXML(x); }
	public SQLXML getSQLXML(String x) throws SQLException { return c.getSQLXML(x); }
	public short getShort(int x) throws SQLException { return c.getShort(x); }
	public short getShort(String x) throws SQLException { return c.getShort(x); }
	public String getString(int x) throws SQLException { return c.getString(x); }
	public String getString(String x) throws SQLException { return c.getString(x); }
	public Time getTime(int x) throws SQLException { return c.getTime(x); }
	public Time getTime(int x,Calendar y) throws SQLException { return c.getTime(x,y); }
	public Time getTime(String x) throws SQLException { return c.getTime(x); }
	public Time getTime(String x,Calendar y) throws SQLException { return c.getTime(x,y); }
	public Timestamp getTimestamp(int x) throws SQLException { return c.getTimestamp(x); }
	public Timestamp getTimestamp(int x,Calendar y) throws SQLException { return c.getTimestamp(x,y); }
	public Timestamp getTimestamp(String x) throws SQLException { return c.getTimestamp(x); }
	public Timestamp getTimestamp(String x,Calendar y) throws SQLException { return c.getTimestamp(x,y); }
	public URL getURL(int x) throws SQLException { return c.getURL(x); }
	public URL getURL(String x) throws SQLException { return c.getURL(x); }
	public void registerOutParameter(int x,int y) throws SQLException { c.registerOutParameter(x,y); }
	public void registerOutParameter(int x,int y,int z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(int x,int y,String z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(String x,int y) throws SQLException { c.registerOutParameter(x,y); }
	public void registerOutParameter(String x,int y,int z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(String x,int y,String z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(int x,SQLType y) throws SQLException { c.registerOutParameter(x,y); }
	public void registerOutParameter(int x,SQLType y,int z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(int x,SQLType y,String z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(String x,SQLType y) throws SQLException { c.registerOutParameter(x,y); }
	public void registerOutParameter(String x,SQLType y,int z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void registerOutParameter(String x,SQLType y,String z) throws SQLException { c.registerOutParameter(x,y,z); }
	public void setAsciiStream(String x,InputStream y) throws SQLException { c.setAsciiStream(x,y); }
	public void setAsciiStream(String x,InputStream y,int z) throws SQLException { c.setAsciiStream(x,y,z); }
	public void setAsciiStream(String x,InputStream y,long z) throws SQLException { c.setAsciiStream(x,y,z); }
	public void setBigDecimal(String x,BigDecimal y) throws SQLException { c.setBigDecimal(x,y); }
	public void setBinaryStream(String x,InputStream y) throws SQLException { c.setBinaryStream(x,y); }
	public void setBinaryStream(String x,InputStream y,int z) throws SQLException { c.setBinaryStream(x,y,z); }
	public void setBinaryStream(String x,InputStream y,long z) throws SQLException { c.setBinaryStream(x,y,z); }
	public void setBlob(String x,InputStream y) throws SQLException { c.setBlob(x,y); }
	public void setBlob(String x,InputStream y,long z) throws SQLException { c.setBlob(x,y,z); }
	public void setBlob(String x,Blob y) throws SQLException { c.setBlob(x,y); }
	public void setBoolean(String x,boolean y) throws SQLException { c.setBoolean(x,y); }
	public void setByte(String x,byte y) throws SQLException { c.setByte(x,y); }
	public void setBytes(String x,byte[] y) throws SQLException { c.setBytes(x,y); }
	public void setCharacterStream(String x,Reader y) throws SQLException { c.setCharacterStream(x,y); }
	public void setCharacterStream(String x,Reader y,int z) throws SQLException { c.setCharacterStream(x,y,z); }
	public void setCharacterStream(String x,Reader y,long z) throws SQLException { c.setCharacterStream(x,y,z); }
	public void setClob(String x,Reader y) throws SQLException { c.setClob(x,y); }
	public void setClob(String x,Reader y,long z) throws SQLException { c.setClob(x,y,z); }
	public void setClob(String x,Clob y) throws SQLException { c.setClob(x,y); }
	public void setDate(String x,Date y) throws SQLException { c.setDate(x,y); }
	public void setDate(String x,Date y,Calendar z) throws SQLException { c.setDate(x,y,z); }
	public void setDouble(String x,double y) throws SQLException { c.setDouble(x,y); }
	public void setFloat(String x,float y) throws SQLException { c.setFloat(x,y); }
	public void setInt(String x,int y) throws SQLException { c.setInt(x,y); }
	public void setLong(String x,long y) throws SQLException { c.setLong(x,y); }
	public void setNCharacterStream(String x,Reader y) throws SQLException { c.setNCharacterStream(x,y); }
	public void setNCharacterStream(String x,Reader y,long z) throws SQLException { c.setNCharacterStream(x,y,z); }
	public void setNClob(String x,Reader y) throws SQLException { c.setNClob(x,y); }
	public void setNClob(String x,Reader y,long z) throws SQLException { c.setNClob(x,y,z); }
	public void setNClob(String x,NClob y) throws SQLException { c.setNClob(x,y); }
	public void setNString(String x,String y) throws SQLException { c.setNString(x,y); }
	public void setNull(String x,int y) throws SQLException { c.setNull(x,y); }
	public void setNull(String x,int y,String z) throws SQLException { c.setNull(x,y,z); }
	public void setObject(String x,Object y) throws SQLException { c.setObject(x,y); }
	public void setObject(String x,Object y,int z) throws SQLException { c.setObject(x,y,z); }
	public void setObject(String x,Object y,int z,int w) throws SQLException { c.setObject(x,y,z,w); }
	public void setObject(String x,Object y,SQLType z) throws SQLException { c.setObject(x,y,z); }
	public void setObject(String x,Object y,SQLType z,int w) throws SQLException { c.setObject(x,y,z,w); }
	public void setRowId(String x,RowId y) throws SQLException { c.setRowId(x,y); }
	public void setSQLXML(String x,SQLXML y) throws SQLException { c.setSQLXML(x,y); }
	public void setShort(String x,short y) throws SQLException { c.setShort(x,y); }
	public void setString(String x,String y) throws SQLException { c.setString(x,y); }
	public void setTime(String x,Time y) throws SQLException { c.setTime(x,y); }
	public void setTime(String x,Time y,Calendar z) throws SQLException { c.setTime(x,y,z); }
	public void setTimestamp(String x,Timestamp y) throws SQLException { c.setTimestamp(x,y); }
	public void setTimestamp(String x,Timestamp y,Calendar z) throws SQLException { c.setTimestamp(x,y,z); }
	public void setURL(String x,URL y) throws SQLException { c.setURL(x,y); }
	public boolean wasNull() throws SQLException { return c.wasNull(); }
}
