/*
 * Collects counts for the pool ids named in the custom_pool_classes setting. For each live pool
 * object it asks PluginCunstomPool to fill a WrDBPoolResult, then adds the counts keyed by the
 * hash of the pool id. The ids are parsed from configuration at class load and again whenever
 * ConfObserver runs the registered callback, which replaces the whole array. readDbPoolStatus
 * dumps the same pools through DBPoolClassUtil.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginCunstomPool;
import valvadex.agent.plugin.WrDBPoolResult;
import valvadex.agent.trace.ConPool;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;

public class UserDefinedDbPool {
    /**
     * Null when nothing is configured; it is replaced as a whole, never changed in place.
     */
    static String[] poolIdSet = null;
    static Configure conf = Configure.getInstance();

    static {
        poolIdSet = getConf();
        ConfObserver.add("UserDefinedDbPool", new Runnable() {
            public void run() {
                poolIdSet = getConf();
            }
        });
    }

    private static String[] getConf() {
        if (StringUtil.isEmpty(conf.custom_pool_classes)) {
            return null;
        }

        Map<String, String> classToPoolId = HookingSet.getClassAndKey(conf.custom_pool_classes);
        if (classToPoolId.size() == 0)
            return null;

        // A HashSet drops duplicate pool ids, so each id is processed once; the array order is not
        // fixed.
        return new HashSet<String>(classToPoolId.values()).toArray(new String[0]);
    }

    public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
        // Read once into a local so that a configuration change during the loop cannot swap the
        // array being iterated.
        String[] pools = poolIdSet;
        if (pools == null || pools.length == 0)
            return;
        try {
            for (String poolName : pools) {

                int poolHash = HashUtil.hash(poolName);
                // The key text is registered for every configured id, even if no pool object for
                // it exists.
                DataTextAgent.DBC.add(poolHash, poolName);

                Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(poolName);
                while (poolEnum.hasMoreElements()) {
                    Object pool = poolEnum.nextElement().get();
                    if (pool == null)
                        continue;

                    WrDBPoolResult result = new WrDBPoolResult();
                    PluginCunstomPool.process(poolName, pool, result);

                    // Only positive values filled in by the plugin are added.
                    if (result.active > 0) {
                        db_num_active.add(poolHash, result.active);
                    }
                    if (result.idle > 0) {
                        db_num_idle.add(poolHash, result.idle);
                    }
                } // custom pool

            }
        } catch (Throwable e) {
            // One exception ends the whole pass, so pools after it are not counted this cycle;
            // there is no failure budget here.
            Logger.println("A208", 10, e.toString());
        }
    }

	public static void readDbPoolStatus(MapValue result, String fContext, String fName, String fKey) throws Exception {
		String[] pools = poolIdSet;
		// Only null returns early; a zero-length array just runs the loop zero times.
		if(pools==null) return;
		for(String pool: pools) {
			DBPoolClassUtil.readDbPoolStatus(pool, result, fContext, fName, fKey);
		}
	}
}
