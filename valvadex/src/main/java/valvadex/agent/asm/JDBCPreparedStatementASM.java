/*
 * Selects prepared statement classes, the configured ones plus PgPreparedStatement, and rewrites
 * them with JDBCTraceCV in PSTMT mode when SQL hooking is on.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class JDBCPreparedStatementASM implements IASM, Opcodes {

	public final HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_pstmt_classes);

	public JDBCPreparedStatementASM() {
		// Added after the configured names, so this driver class is hooked even when
		// hook_jdbc_pstmt_classes names nothing. A repeated name collapses in the set.
		target.add("org/postgresql/jdbc/PgPreparedStatement");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (Configure.getInstance()._hook_dbsql_enabled == false || target.contains(className) == false)
			return cv;
		// A redefinition cannot add the parameter field.
		return new JDBCTraceCV(cv, JDBCTraceCV.PSTMT, classDesc.classBeingRedefined == null);
	}
}
