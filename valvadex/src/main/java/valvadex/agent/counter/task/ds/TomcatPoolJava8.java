/*
 * Adds the getActive and getIdle counts of each live Tomcat pool registered in ConPool under the
 * single class name hash. It registers that key text with DataTextAgent.DBC whenever a live pool
 * is seen. Each caught Throwable decrements a budget of ten, and once it is spent process returns
 * at once. readDbPoolStatus hands the detailed dump to DBPoolClassUtil.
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

public class TomcatPoolJava8 {

    static String className = "tomcat.ConnectionPool";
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

                DataTextAgent.DBC.add(classNameHash, className);
                int act = ReflectUtil.getInt(pool, "getActive");
                // Only positive counts are added, so a pool with no active connections changes
                // nothing.
                if (act > 0)
                    db_num_active.add(classNameHash, act);
                int idle = ReflectUtil.getInt(pool, "getIdle");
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
