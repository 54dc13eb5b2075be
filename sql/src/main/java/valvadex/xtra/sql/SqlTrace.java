/*
 * Implements the agent's SQL trace hooks by casting each Object argument to its JDBC type and
 * delegating to DetectConnection or JdbcUrls. A connection that is already a DetectConnection is
 * returned unchanged, so wrapping twice yields the same wrapper.
 */
package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.lang.value.TextValue;

public class SqlTrace implements ISqlTrace {
	@Override
	public Object wrapConnection(Object conn,int dbc) {
		// 이미 wrap된 경우

		if(conn instanceof DetectConnection){
			return conn;
		}
		// A non-Connection argument fails the cast with ClassCastException.
		return new DetectConnection((Connection)conn,dbc);
	}

	@Override
	public int getUrlHashFromStatement(Object o, TextValue cn) {
		return JdbcUrls.getURLHash((Statement) o, cn);
	}
	
	@Override
	public int getUrlHashFromStatement(Object o) {
		return JdbcUrls.getURLHash((Statement) o);
	}

	@Override
	public int getUrlHashFromResultSet(Object rs) {
		return JdbcUrls.getURLHash((ResultSet) rs);
	}

	@Override
	public int getURLHashFromConnection(Object conn) {
		return JdbcUrls.getURLHash((Connection) conn);
	}

}
