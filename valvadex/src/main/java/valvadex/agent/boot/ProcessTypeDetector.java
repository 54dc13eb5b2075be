package valvadex.agent.boot;

import valvadex.agent.JavaAgent;
import valvadex.lang.pack.ParamPack;

/**
 * Guesses the kind of server from the system properties its launcher sets, then from the
 * command line and the loaded classes.
 */
public class ProcessTypeDetector {

	public static int findType() {
		if (has("catalina.home") || has("catalina.base"))
			return JavaTypeEnum.TOMCAT;
		if (has("jboss.home.dir"))
			return JavaTypeEnum.JBOSS;
		if (has("resin.home"))
			return JavaTypeEnum.RESIN;
		if (has("jetty.home"))
			return JavaTypeEnum.JETTY;
		if (has("jeus.home"))
			return JavaTypeEnum.JEUS;
		if (has("weblogic.Name"))
			return JavaTypeEnum.WEBLOGIC;
		if (has("was.install.root"))
			return JavaTypeEnum.WEBSPHERE;
		if (System.getProperty("sun.java.command", "").startsWith("org.springframework.boot")
				|| find("org.springframework.boot.") != null)
			return JavaTypeEnum.SPRINGBOOT;
		if (find("io.undertow.") != null)
			return JavaTypeEnum.UNDERTOW;
		if (find("play.core.server.") != null)
			return JavaTypeEnum.PLAY;
		return JavaTypeEnum.JAVA;
	}

	public static void findVersion(ParamPack p) {
		int type = findType();
		String cls, method;
		if (type == JavaTypeEnum.TOMCAT) {
			cls = "org.apache.catalina.util.ServerInfo";
			method = "getServerNumber";
		} else if (type == JavaTypeEnum.SPRINGBOOT) {
			cls = "org.springframework.boot.SpringBootVersion";
			method = "getVersion";
		} else {
			return;
		}
		try {
			// The container's classes are often not visible from the context class loader, so
			// the class is looked up among the loaded ones.
			Class<?> c = find(cls);
			Object v = c == null ? null : c.getMethod(method).invoke(null);
			if (v != null)
				p.put(JavaTypeEnum.values.get(type), v.toString());
		} catch (Throwable t) {
		}
	}

	private static boolean has(String key) {
		return System.getProperty(key) != null;
	}

	/**
	 * A loaded class whose name starts with prefix (or equals a full name), else null.
	 */
	private static Class<?> find(String prefix) {
		for (Class<?> c : JavaAgent.instrumentation.getAllLoadedClasses()) {
			if (c.getName().startsWith(prefix))
				return c;
		}
		return null;
	}
}
