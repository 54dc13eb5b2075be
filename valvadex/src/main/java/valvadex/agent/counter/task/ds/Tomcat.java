package valvadex.agent.counter.task.ds;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

/**
 * Pools a Tomcat server registers as "*:type=DataSource,*" MBeans (what DS_INFO lists), each keyed
 * by the hash of its name.
 */
public class Tomcat {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			for (ObjectName o : server.queryNames(new ObjectName("*:type=DataSource,*"), null)) {
				String name = o.getKeyProperty("name");
				if (name == null)
					name = o.getCanonicalName();
				int hash = HashUtil.hash(name);
				DataTextAgent.DBC.add(hash, name);
				int act = read(server, o, "numActive", "active");
				if (act >= 0)
					db_num_active.add(hash, act);
				int idle = read(server, o, "numIdle", "idle");
				if (idle >= 0)
					db_num_idle.add(hash, idle);
			}
		} catch (Throwable e) {
			Logger.println("A207", 10, e.toString());
		}
	}

	/** The first attribute, else the second (pools name them differently), else -1. */
	private static int read(MBeanServer server, ObjectName o, String attr, String other) {
		try {
			return CastUtil.cint(server.getAttribute(o, attr));
		} catch (Exception e) {
			try {
				return CastUtil.cint(server.getAttribute(o, other));
			} catch (Exception e2) {
				return -1;
			}
		}
	}
}
