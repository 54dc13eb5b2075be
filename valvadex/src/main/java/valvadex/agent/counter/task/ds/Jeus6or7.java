/*
 * Derives active and idle connection counts for live JEUS pools from the current pool size and the
 * idle size, and adds the sums under the class name hash. The idle-size getter is chosen once, by
 * probing the first readable pool, and kept in jeusVersion for later pools and calls. A shared
 * budget of ten disables process once spent. Exceptions decrement it, and so does each pool
 * lacking getCurrentPoolSize.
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

public class Jeus6or7 {

    static String className = "jeus.ConnectionPool";
    static int classNameHash = HashUtil.hash(className);
    /**
     * 0 until probed, then 6 for getIdlePoolSize or 7 for getNumberOfIdleConnections.
     */
    private static int jeusVersion = 0;
    private static int ok = 10;

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        if (ok <= 0)
            return;

        try {
            Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
            if (ConPool.isEmpty(poolEnum)) {
                return;
            }

            DataTextAgent.DBC.add(classNameHash, className);
            int numAct = 0;
            int numIdle = 0;
            while (poolEnum.hasMoreElements()) {
                Object pool = poolEnum.nextElement().get();
                if (pool == null) {
                    continue;
                }
                int total = ReflectUtil.getInt(pool, "getCurrentPoolSize");
                // A negative total means the size could not be read. The pool is skipped and the
                // budget reduced, and a log line is written once the budget reaches zero.
                if (total < 0) {
                    ok--;
                    if (ok <= 0) {
                        Logger.println("A210", 10, "JEUS Connection Pool hasn't getCurrentPoolSize : " + pool.getClass().getName());
                    }
                    continue;
                }
                int idle = 0;
                switch (jeusVersion) {
                    case 0:
                        // A non-negative result keeps the getIdlePoolSize path. Otherwise the
                        // other getter is used and 7 is recorded without checking its result.
                        idle = ReflectUtil.getInt(pool, "getIdlePoolSize");
                        if (idle >= 0) {
                            jeusVersion = 6;
                        } else {
                            idle = ReflectUtil.getInt(pool, "getNumberOfIdleConnections");
                            jeusVersion = 7;
                        }
                        break;
                    case 6:
                        idle = ReflectUtil.getInt(pool, "getIdlePoolSize");
                        break;

                    case 7:
                        idle = ReflectUtil.getInt(pool, "getNumberOfIdleConnections");
                        break;
                }
                // Active is total minus idle; total 10 and idle 3 give 7 active. A pool whose idle
                // exceeds its total is left out of both sums.
                if (total >= idle) {
                    numIdle += idle;
                    numAct += (total - idle);
                }
            }
            // The sums are added even when zero.
            db_num_active.add(classNameHash, numAct);
            db_num_idle.add(classNameHash, numIdle);

        } catch (Exception e) {
            ok--;
            Logger.println("A210", 10, e.toString());
        }

    }
    

	public static void readDbPoolStatus(MapValue result, String fContext, String fName, String fKey) throws Exception {
		DBPoolClassUtil.readDbPoolStatus(className, result, fContext, fName, fKey);
	}
}
