/*
 * Selects which JDBC connection-pool classes get instrumented. The constructor reads the Configure
 * pool flags once and fills target with internal class names, each mapped to a key string.
 * reserved hands those names to the ReservedSet, and transform wraps the visitor of a matching
 * class in a ConnectionPoolCV that receives the mapped key. Because the map is built at
 * construction, flags changed later do not alter this instance.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.counter.task.ds.WebLogicPool10;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ConnectionPoolASM implements IASM, Opcodes {

	/**
	 * Keys are slash-separated internal names, compared exactly with the className given to
	 * transform. Values are the key passed to ConnectionPoolCV, so the four dbcp variants share
	 * one key.
	 */
	public Map<String, String> target = new HashMap<String, String>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target.keySet());
	}

	public ConnectionPoolASM() {

		target.clear();

		if (Configure.getInstance().hikari_pool_enabled) {

			target.put("com/zaxxer/hikari/pool/HikariPool",
					"HikariPool");

		}

		if (Configure.getInstance().dbcp_pool_enabled) {
			target.put("org/apache/commons/dbcp/BasicDataSource",
					"dbcp.BasicDataSource");
			target.put("org/apache/commons/dbcp2/BasicDataSource",
					"dbcp.BasicDataSource");
			target.put("org/apache/tomcat/dbcp/dbcp/BasicDataSource",
					"dbcp.BasicDataSource");
			target.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource",
					"dbcp.BasicDataSource");
		}
		
		if (Configure.getInstance().tomcat_pool_enabled) {
			target.put("org/apache/tomcat/jdbc/pool/ConnectionPool",
					"tomcat.ConnectionPool");
		}

		if (Configure.getInstance().weblogic_pool_enabled) {
			target.put("weblogic/jdbc/common/internal/ConnectionPool",
					WebLogicPool10.classNameId);
		}

		if (Configure.getInstance().jeus_pool_enabled) {
			target.put("jeus/jdbc/connectionpool/ConnectionPoolImpl",
					"jeus.ConnectionPool");
		}

		if (Configure.getInstance().jboss_pool_enabled) {
			target.put("org/jboss/jca/core/connectionmanager/pool/PoolStatisticsImpl",
					"jboss.ConnectionPool");	
		}

		// Runs after the built-in entries, so a custom entry naming a built-in class replaces its
		// key.
		target.putAll(HookingSet.getClassAndKey(Configure.getInstance().custom_pool_classes));

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		if (target.containsKey(className))
			return new ConnectionPoolCV(cv, target.get(className));

		return cv;
	}
}
