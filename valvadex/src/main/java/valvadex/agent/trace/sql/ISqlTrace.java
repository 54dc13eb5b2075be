package valvadex.agent.trace.sql;

import valvadex.lang.value.TextValue;

/**
 * The part of SQL tracing that names java.sql types: implemented by valvadex.xtra.sql.SqlTrace,
 * loaded by SqlTraceFactory. Arguments are JDBC objects passed as Object.
 */
public interface ISqlTrace {
	Object wrapConnection(Object conn, int dbc);

	int getUrlHashFromStatement(Object stmt, TextValue conName);

	int getUrlHashFromStatement(Object stmt);

	int getUrlHashFromResultSet(Object rs);

	int getURLHashFromConnection(Object conn);
}
