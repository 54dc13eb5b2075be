package valvadex.agent.counter.task.ds;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class WebLogicDS10 {
	public static MBeanServer mserver = null;

	/**
	 * Rows go into four new parallel lists. Until search has run, the lists stay empty.
	 */
	public static void getJDBCRuntime(MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.newList("context");
		ListValue nameLv = result.newList("name");
		ListValue keyLv = result.newList("key");
		ListValue valueLv = result.newList("value");
		if (targetObjectNames == null)
			return ;
		if (mserver == null) {
			createMBeanSErver();
		}
		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);
		Set<ObjectName> ds = targetObjectNames;
		Iterator<ObjectName> itr = ds.iterator();
		while (itr.hasNext()) {
			ObjectName o = itr.next();
			String ctx = o.toString();
			String name = o.getKeyProperty("Name");
			MBeanInfo f = mserver.getMBeanInfo(o);
			MBeanAttributeInfo[] af = f.getAttributes();
			for (int i = 0; i < af.length; i++) {
				String k = af[i].getName();
				// Every attribute is read before the filter is applied, and a failing read throws
				// out of the whole method.
				Object v = mserver.getAttribute(o, k);
				if (hasFilter == false || (has(ctx, fContext) && has(name, fName) && has(k, fKey))) {
					contextLv.add(ctx);
					nameLv.add(name);
					keyLv.add(af[i].getName());
					valueLv.add(CastUtil.cString(v));
				}
			}
		}
	}
	private static boolean has(String k, String filter) {
		if(StringUtil.isEmpty(filter)) return true;
		return k.contains(filter);
	}

	static long enable_time = SysJMX.getUptime() + (5 * 60 * 1000);
	/**
	 * Stays null until the first search. search sets it to an empty set before querying and it is
	 * never rebuilt, so a failed query or a pool added later is not picked up.
	 */
	static Set<ObjectName> targetObjectNames = null;

	// collects the JDBCConnectionPoolRuntime MBeans under com.bea that expose NumAvailable
	private static void search() {
		targetObjectNames = new TreeSet<ObjectName>();
		try {
			if (mserver == null) {
				createMBeanSErver();
			}
			Set<ObjectName> ds1 = mserver.queryNames(null, new ObjectName("com.bea:*"));
			Iterator<ObjectName> itr = ds1.iterator();
			while (itr.hasNext()) {
				ObjectName o = itr.next();
				try {
					String objStr = o.toString();
					if (objStr.indexOf("JDBCConnectionPoolRuntime") >= 0) {
						try {
							// Keeps only MBeans whose NumAvailable can be read. The first failure
							// is stored in valvadex.weblogic.e004 and later ones leave it unchanged.
							// The rethrow is caught below and skips that MBean.
							mserver.getAttribute(o, "NumAvailable");
							targetObjectNames.add(o);
						} catch (Exception ee) {
							if (System.getProperty("valvadex.weblogic.e004") == null)
								System.setProperty("valvadex.weblogic.e004", o.toString() + " " + ee.toString());
							throw ee;
						}
					}
				} catch (Exception ee) {
				}
			}
		} catch (Exception e) {
			// The last query failure overwrites valvadex.weblogic.e003.
			System.setProperty("valvadex.weblogic.e003", e.toString());
		}
	}

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (SysJMX.getUptime() < enable_time)
			return;
		try {
			if (targetObjectNames == null) {
				search();
			}
			if (mserver == null) {
				createMBeanSErver();
			}
			Iterator<ObjectName> itr = targetObjectNames.iterator();
			while (itr.hasNext()) {
				ObjectName o = itr.next();
				// Each pool is keyed by the hash of its Name attribute. NumUnavailable counts as
				// active and NumAvailable as idle, and both are added even when zero. A pool whose
				// read fails is skipped for this cycle; the others are still counted.
				try {
					String poolName = (String) mserver.getAttribute(o, "Name");
					int hash = HashUtil.hash(poolName);
					DataTextAgent.DBC.add(hash, poolName);
					int active = CastUtil.cint(mserver.getAttribute(o, "NumUnavailable"));
					int idle = CastUtil.cint(mserver.getAttribute(o, "NumAvailable"));
					db_num_active.add(hash, active);
					db_num_idle.add(hash, idle);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	private static void createMBeanSErver() {
		// The platform MBean server is obtained lazily on first use.
		mserver = ManagementFactory.getPlatformMBeanServer();
	}
}
