package valvadex.xtra.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;

public class WrPreparedStatement extends WrStatement implements PreparedStatement {
	private final PreparedStatement p;
	private final String sql;

	public WrPreparedStatement(PreparedStatement p, String sql) {
		super(p);
		this.p = p;
		this.sql = sql;
	}

	public void addBatch() throws SQLException { p.addBatch(); }
	public void clearParameters() throws SQLException { p.clearParameters(); }
	public boolean execute() throws SQLException { return trace(sql,1,p::execute); }
	public int[] executeBatch() throws SQLException { return trace(sql,1,p::executeBatch); }
	public long executeLargeUpdate() throws SQLException { return trace(sql,1,p::executeLargeUpdate); }
	public ResultSet executeQuery() throws SQLException { return trace(sql,1,p::executeQuery); }
	public int executeUpdate() throws SQLException { return trace(sql,1,p::executeUpdate); }
	public ResultSetMetaData getMetaData() throws SQLException { return p.getMetaData(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return p.getParameterMetaData(); }
	public void setArray(int x,Array y) throws SQLException { p.setArray(x,y); }
	public void setAsciiStream(int x,InputStream y) throws SQLException { p.setAsciiStream(x,y); }
	public void setAsciiStream(int x,InputStream y,int z) throws SQLException { p.setAsciiStream(x,y,z); }
	public void setAsciiStream(int x,InputStream y,long z) throws SQLException { p.setAsciiStream(x,y,z); }
	public void setBigDecimal(int x,BigDecimal y) throws SQLException { p.setBigDecimal(x,y); }
	public void setBinaryStream(int x,InputStream y) throws SQLException { p.setBinaryStream(x,y); }
	public void setBinaryStream(int x,InputStream y,int z) throws SQLException { p.setBinaryStream(x,y,z); }
	public void setBinaryStream(int x,InputStream y,long z) throws SQLException { p.setBinaryStream(x,y,z); }
	public void setBlob(int x,Blob y) throws SQLException { p.setBlob(x,y); }
	public void setBlob(int x,InputStream y) throws SQLException { p.setBlob(x,y); }
	public void setBlob(int x,InputStream y,long z) throws SQLException { p.setBlob(x,y,z); }
	public void setBoolean(int x,boolean y) throws SQLException { p.setBoolean(x,y); }
	public void setByte(int x,byte y) throws SQLException { p.setByte(x,y); }
	public void setBytes(int x,byte[] y) throws SQLException { p.setBytes(x,y); }
	public void setCharacterStream(int x,Reader y) throws SQLException { p.setCharacterStream(x,y); }
	public void setCharacterStream(int x,Reader y,int z) throws SQLException { p.setCharacterStream(x,y,z); }
	public void setCharacterStream(int x,Reader y,long z) throws SQLException { p.setCharacterStream(x,y,z); }
	public void setClob(int x,Clob y) throws SQLException { p.setClob(x,y); }
	public void setClob(int x,Reader y) throws SQLException { p.setClob(x,y); }
	public void setClob(int x,Reader y,long z) throws SQLException { p.setClob(x,y,z); }
	public void setDate(int x,Date y) throws SQLException { p.setDate(x,y); }
	public void setDate(int x,Date y,Calendar z) throws SQLException { p.setDate(x,y,z); }
	public void setDouble(int x,double y) throws SQLException { p.setDouble(x,y); }
	public void setFloat(int x,float y) throws SQLException { p.setFloat(x,y); }
	public void setInt(int x,int y) throws SQLException { p.setInt(x,y); }
	public void setLong(int x,long y) throws SQLException { p.setLong(x,y); }
	public void setNCharacterStream(int x,Reader y) throws SQLException { p.setNCharacterStream(x,y); }
	public void setNCharacterStream(int x,Reader y,long z) throws SQLException { p.setNCharacterStream(x,y,z); }
	public void setNClob(int x,NClob y) throws SQLException { p.setNClob(x,y); }
	public void setNClob(int x,Reader y) throws SQLException { p.setNClob(x,y); }
	public void setNClob(int x,Reader y,long z) throws SQLException { p.setNClob(x,y,z); }
	public void setNString(int x,String y) throws SQLException { p.setNString(x,y); }
	public void setNull(int x,int y) throws SQLException { p.setNull(x,y); }
	public void setNull(int x,int y,String z) throws SQLException { p.setNull(x,y,z); }
	public void setObject(int x,Object y) throws SQLException { p.setObject(x,y); }
	public void setObject(int x,Object y,SQLType z) throws SQLException { p.setObject(x,y,z); }
	public void setObject(int x,Object y,SQLType z,int w) throws SQLException { p.setObject(x,y,z,w); }
	public void setObject(int x,Object y,int z) throws SQLException { p.setObject(x,y,z); }
	public void setObject(int x,Object y,int z,int w) throws SQLException { p.setObject(x,y,z,w); }
	public void setRef(int x,Ref y) throws SQLException { p.setRef(x,y); }
	public void setRowId(int x,RowId y) throws SQLException { p.setRowId(x,y); }
	public void setSQLXML(int x,SQLXML y) throws SQLException { p.setSQLXML(x,y); }
	public void setShort(int x,short y) throws SQLException { p.setShort(x,y); }
	public void setString(int x,String y) throws SQLException { p.setString(x,y); }
	public void setTime(int x,Time y) throws SQLException { p.setTime(x,y); }
	public void setTime(int x,Time y,Calendar z) throws SQLException { p.setTime(x,y,z); }
	public void setTimestamp(int x,Timestamp y) throws SQLException { p.setTimestamp(x,y); }
	public void setTimestamp(int x,Timestamp y,Calendar z) throws SQLException { p.setTimestamp(x,y,z); }
	public void setURL(int x,URL y) throws SQLException { p.setURL(x,y); }
	public void setUnicodeStream(int x,InputStream y,int z) throws SQLException { p.setUnicodeStream(x,y,z); }
}
