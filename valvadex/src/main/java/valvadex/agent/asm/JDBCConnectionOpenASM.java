/*
 * Decides which classes get connection-open hooks and builds one JDBCTraceCV in OPEN mode for each
 * of them. The pattern list always ends with org.postgresql.Driver.connect, and the connection
 * class set always holds PgConnection, whatever the configuration.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Connection opens: the methods of hook_connection_open_patterns that return a java.sql.Connection,
 * and the constructors of the connection classes of hook_jdbc_con_classes.
 */
public class JDBCConnectionOpenASM implements IASM, Opcodes {

	public final List<HookingSet> target = HookingSet
			.getHookingMethodSet(Configure.getInstance().hook_connection_open_patterns + ",org.postgresql.Driver.connect");
	public final HashSet<String> conClasses = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_con_classes);

	public JDBCConnectionOpenASM() {
		conClasses.add("org/postgresql/jdbc/PgConnection");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
		classSet.addClass(conClasses);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		Configure conf = Configure.getInstance();
		HookingSet open = null;
		// Each of the two flags gates only its own kind, so a class can get method hooks,
		// constructor hooks, both, or neither.
		if (conf._hook_dbopen_enabled) {
			// Only the first matching set is kept, even if several patterns name the class.
			for (HookingSet set : target) {
				if (set.classMatch.include(className)) {
					open = set;
					break;
				}
			}
		}
		boolean con = conf._hook_dbconn_enabled && conClasses.contains(className);
		// When neither kind applies, the class is left unchanged.
		if (open == null && con == false)
			return cv;
		return new JDBCTraceCV(cv, open, con);
	}
}
