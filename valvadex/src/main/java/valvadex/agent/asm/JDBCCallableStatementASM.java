/*
 * Chooses callable-statement classes to wrap in CallableStatementCV. target starts from the
 * classes parsed out of hook_jdbc_cstmt_classes and always gains the PostgreSQL class. transform
 * acts only while _hook_dbsql_enabled is true.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

public class JDBCCallableStatementASM implements IASM, Opcodes {

	public static HashSet<Pair<String, String>> ignoreInit = new HashSet<Pair<String, String>>();

	/**
	 * Field initializers run before the constructor body, so the PostgreSQL name is added to the
	 * set this call returns.
	 */
	public final HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_cstmt_classes);

	public JDBCCallableStatementASM() {

		target.add("org/postgresql/jdbc/PgCallableStatement");
	
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		if (Configure.getInstance()._hook_dbsql_enabled == false)
			return cv;

		if (target.contains(className) == false)
			return cv;

		return new CallableStatementCV(cv);
	}

}
