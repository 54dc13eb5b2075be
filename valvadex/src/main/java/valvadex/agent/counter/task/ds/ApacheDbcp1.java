/*
 * Adds the active and idle connection counts of every live pool registered in ConPool under the
 * DBCP class name into the caller's maps, keyed by a hash of each pool's URL. Registers that URL
 * text with DataTextAgent.DBC so the hash can be resolved. Each pool's URL is read by reflection
 * only while the pool is not yet cached. readDbPoolStatus hands the detailed attribute dump to
 * DBPoolClassUtil.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntIntMap;

public class ApacheDbcp1 {

    static String className = "dbcp.BasicDataSource";
    static int classNameHash = HashUtil.hash(className);
    /**
     * Maps a pool's identity hash to its URL hash and holds at most 100 entries, so getUrl is
     * called only while a pool is not yet mapped.
     */
    private static IntIntLinkedMap poolUrlMap = new IntIntLinkedMap().setMax(100);
    /**
     * Failure budget: each Throwable caught in process decrements it, and after ten failures
     * process returns at once.
     */
    private static int ok = 10;

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (ok <= 0) return;

        try {
            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
            while (poolEnum.hasMoreElements()) {
                Object pool = poolEnum.nextElement().get();
                if (pool == null)
                    continue;

                int poolHash = System.identityHashCode(pool);
                int urlHash = poolUrlMap.get(poolHash);
                // Zero means the pool is not yet mapped. When getUrl returns null the class name
                // hash is used as the key, so all such pools add into one bucket.
                if (urlHash == 0) {
                    urlHash = classNameHash;
                    String url = ReflectUtil.getString(pool, "getUrl");
                    if (url != null) {
                        urlHash = HashUtil.hash(url);
                        DataTextAgent.DBC.add(urlHash, url);
                    } else {
                        DataTextAgent.DBC.add(classNameHash, className);
                    }
                    poolUrlMap.put(poolHash, urlHash);
                }

                int act = ReflectUtil.getInt(pool, "getNumActive");
                // Only positive counts are added; zero or negative results leave the map
                // untouched.
                if (act > 0) 
                    db_num_active.add(urlHash, act);

                int idle = ReflectUtil.getInt(pool, "getNumIdle");
                if (idle > 0)
                    db_num_idle.add(urlHash, idle);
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
