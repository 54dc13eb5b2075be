package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.sql.ISqlTrace;
import valvadex.util.SystemUtil;

public class SqlTraceFactory {
	/**
	 * The tracer loaded over the boot loader, which sees java.sql only up to Java 8; null on Java
	 * 9+, where AgentTransformer creates one with the loader of java/sql/Driver.
	 */
	public static final ISqlTrace java8 = SystemUtil.IS_JAVA_1_9 ? null : create(null);

	public static ISqlTrace create(ClassLoader hostLoader) {
		try {
			ClassLoader loader = LoaderManager.getLoader("valvadex.xtra.sql.jar", hostLoader);
			if (loader == null)
				return null;
			return (ISqlTrace) Class.forName("valvadex.xtra.sql.SqlTrace", true, loader).newInstance();
		} catch (Throwable t) {
			Logger.println("A306", 10, "sql trace", t);
			return null;
		}
	}
}
