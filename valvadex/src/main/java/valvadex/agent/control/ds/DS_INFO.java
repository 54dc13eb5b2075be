/*
 * Collects data-source and connection-pool metrics as four parallel columns (context, name, key,
 * value) in one MapValue. getDataSourceInfo runs each collector whose Configure flag is set, in a
 * fixed order, and passes each one the same result and the three substring filters. Each collector
 * appends rows, and a failure in one is logged without stopping the later ones. The tomcat
 * collector reads DataSource MBeans from the platform MBean server, and the private helpers apply
 * the filters and keep the columns the same length.
 */
package valvadex.agent.control.ds;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.ds.ApacheDbcp1;
import valvadex.agent.counter.task.ds.HikariPool240;
import valvadex.agent.counter.task.ds.JBoss63;
import valvadex.agent.counter.task.ds.Jeus6or7;
import valvadex.agent.counter.task.ds.TomcatPoolJava8;
import valvadex.agent.counter.task.ds.UserDefinedDbPool;
import valvadex.agent.counter.task.ds.WebLogicDS10;
import valvadex.agent.counter.task.ds.WebLogicPool10;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

public class DS_INFO {

	/**
	 * Fields are read from this shared Configure on every call, so flag changes take effect on the
	 * next request.
	 */
	static Configure conf = Configure.getInstance();

	/**
	 * Returns rows whose context, name and key each contain the matching filter; a null or empty
	 * filter matches everything.
	 */
	public static MapValue getDataSourceInfo(String fContext, String fName, String fKey) {
		MapValue result = new MapValue();

		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		// If the freshly created columns already hold rows, a new result is built and rows are
		// copied across one index at a time; copy pads short columns so all four outputs stay the
		// same length.
		if (context.size() > 0) {
			result = new MapValue();
			ListValue contextOut = result.newList("context");
			ListValue nameOut = result.newList("name");
			ListValue keyOut = result.newList("key");
			ListValue valueOut = result.newList("value");
			boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
					|| StringUtil.isNotEmpty(fKey);
			for (int i = 0; i < context.size(); i++) {

				// A row is kept only when all three non-empty filters match as substrings, e.g.
				// fKey "Active" keeps both a NumActive and a MaxActive row.
				if (!hasFilter || has(i, context, fContext) && has(i, name, fName) && has(i, key, fKey)) {
					copy(i, context, contextOut);
					copy(i, name, nameOut);
					copy(i, key, keyOut);
					copy(i, value, valueOut);
				}
			}

			return result;
		}
		// Each block catches its own exception, so a collector that fails is logged and the
		// remaining collectors still add their rows.
		if (conf.tomcat_ds_enabled) {
			try {
				tomcat(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A214", 10, "tomcat_ds_enabled", e);
			}
		}

		if (conf.weblogic_ds_enabled) {
			try {
				WebLogicDS10.getJDBCRuntime(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A215", 10, "weblogic_ds_enabled", e);
			}
		}

		if (conf.weblogic_pool_enabled) {
			try {
				WebLogicPool10.readDbPoolStatus(result, fContext, fName, fKey);

			} catch (Exception e) {
				Logger.println("A216", 10, "weblogic_pool_enabled", e);
			}
		}

		if (conf.hikari_pool_enabled) {
			try {
				HikariPool240.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A217", 10, "hikari_pool_enabled", e);
			}
		}

		if (conf.dbcp_pool_enabled) {
			try {
				ApacheDbcp1.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A218", 10, "dbcp_pool_enabled", e);
			}
		}
		if (conf.tomcat_pool_enabled) {
			try {
				TomcatPoolJava8.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A218", 10, "tomcat_pool_enabled", e);
			}
		}

		if (conf.jeus_pool_enabled) {
			try {
				Jeus6or7.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A218", 10, "jeus_pool_enabled", e);
			}
		}

		if (conf.jboss_pool_enabled) {
			try {
				JBoss63.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A218", 10, "jboss_pool_enabled", e);
			}
		}

		// Unlike the flags above, this collector is gated on a non-empty custom_pool_classes
		// string.
		if (StringUtil.isNotEmpty(conf.custom_pool_classes)) {
			try {
				UserDefinedDbPool.readDbPoolStatus(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A219", 10, "hook_dbpool_classes", e);
			}
		}
		return result;
	}

	private static void tomcat(MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Matches DataSource MBeans in every domain; the trailing ",*" lets other key properties,
		// such as context and name, be present.
		Iterator<ObjectName> itr = server.queryNames(null, new ObjectName("*:type=DataSource,*")).iterator();

		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
				|| StringUtil.isNotEmpty(fKey);
		while (itr.hasNext()) {
			ObjectName o = itr.next();
			String c = o.getKeyProperty("context");
			String n = o.getKeyProperty("name");
			// Quoting gives context and name a uniform form, e.g. /app becomes "/app", and a
			// missing property becomes "".
			c = wrap(c);
			n = wrap(n);
			MBeanAttributeInfo[] a = server.getMBeanInfo(o).getAttributes();
			for (int j = 0; j < a.length; j++) {
				// Only readable attributes are fetched; each value is turned into a string and
				// trimmed.
				if (a[j].isReadable()) {
					// An attribute that throws while being read is skipped silently, and the other
					// attributes of the same MBean are still recorded.
					try {
						String k = a[j].getName();
						String v = StringUtil.trimEmpty(CastUtil.cString(server.getAttribute(o, a[j].getName())));
						// The filter is applied per attribute, so fKey selects single attributes
						// within an MBean whose context and name match.
						if (!hasFilter || has(c, fContext) && has(n, fName) && has(k, fKey)) {
							context.add(c);
							name.add(n);
							key.add(k);
							value.add(v);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * A value that already starts with a quote is returned unchanged, so an already quoted
	 * property is not quoted twice.
	 */
	private static String wrap(String c) {
		if (c == null)
			return "";
		if (c.startsWith("\""))
			return c;
		return '"' + c + '"';
	}

	/**
	 * Substring test; k is never null here, because wrap maps null to "" and attribute names come
	 * from MBeanAttributeInfo.
	 */
	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		return k.contains(filter);
	}

	public static void main(String[] args) {

	}

	/**
	 * Index-based form for the column lists: an index past the end reads as "", so a missing cell
	 * fails any non-empty filter.
	 */
	private static boolean has(int i, ListValue x, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		String s = i < x.size() ? x.getString(i) : "";
		return (s.indexOf(filter) >= 0);
	}

	/**
	 * Keeps the destination columns aligned by appending "" when the source column has no entry at
	 * i.
	 */
	private static void copy(int i, ListValue src, ListValue dest) {
		if (src.size() > i) {
			dest.add(src.get(i));
		} else {
			dest.add("");
		}
	}
}
