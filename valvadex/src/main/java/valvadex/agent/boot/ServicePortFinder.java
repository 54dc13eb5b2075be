package valvadex.agent.boot;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Finds the service port among the connector MBeans of the platform MBeanServer, preferring an
 * HTTP one. 0 while none is registered.
 */
public class ServicePortFinder {

	public static int search(int type) {
		int port = 0;
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			for (ObjectName on : server.queryNames(new ObjectName("*:type=Connector,*"), null)) {
				try {
					Object p = server.getAttribute(on, "port");
					if (!(p instanceof Integer) || (Integer) p <= 0)
						continue;
					if (port == 0)
						port = (Integer) p;
					if (String.valueOf(server.getAttribute(on, "protocol")).toUpperCase().indexOf("HTTP") >= 0)
						return (Integer) p;
				} catch (Throwable t) {
				}
			}
		} catch (Throwable t) {
		}
		return port;
	}
}
