/*
 * Fixes two values once, at class initialization. The first is the internal name of the SQL trace
 * class that the JDBC rewriters call: TraceSQLAsync when Configure.PLAY2_ENABLED is set, TraceSQL
 * otherwise. The second is a field name chosen by whether this class's own name starts with
 * valvadex.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.Configure;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.trace.sql.TraceSQLAsync;

public class JdbcAsm {
	public static final String TRACE_SQL;
	public static final String PSTMT_PARAM_FIELD;
	
	static {		
		TRACE_SQL = Configure.PLAY2_ENABLED 
			? TraceSQLAsync.class.getName().replace('.', '/')
			: TraceSQL.class.getName().replace('.', '/');
		PSTMT_PARAM_FIELD = JdbcAsm.class.getName().startsWith("valvadex")	?"__wtap__":"__bsmdb__";		
	}

}
