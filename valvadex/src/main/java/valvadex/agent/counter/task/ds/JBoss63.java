/*
 * Adds the in-use and available connection counts of each live JBoss pool in ConPool under one
 * key, the class name hash, so several pools add into a single entry. Each caught Throwable
 * decrements a budget of ten, after which process returns at once.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class JBoss63 {

	static String className = "jboss.ConnectionPool";
	static int classNameHash = HashUtil.hash(className);
	private static int ok = 10;

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ok <= 0)
			return;

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);

			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null)
					continue;
				// The key text is registered only once a live pool is found, and again for each
				// further pool.
				DataTextAgent.DBC.add(classNameHash, className);
				int act = ReflectUtil.getInt(pool, "getInUseCount");
				// Zero or negative counts are not added.
				if (act > 0)
					db_num_active.add(classNameHash, act);
				int idle = ReflectUtil.getInt(pool, "getAvailableCount");
				if (idle > 0)
					db_num_idle.add(classNameHash, idle);
			}

		} catch (Throwable e) {
			ok--;
			Logger.println("A207", 10, e.toString());
		}

	}
	public static void readDbPoolStatus(MapValue result, String fContext, String fName, String fKey) throws Exception {
		DBPoolClassUtil.readDbPoolStatus(className, result, fContext, fName, fKey);
	}
}
