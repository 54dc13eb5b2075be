/*
 * Sums the active and idle connection counts of all live Hikari pools registered in ConPool. It
 * adds the totals under one key, the hash of the class name, and registers that name with
 * DataTextAgent.DBC. After ten caught exceptions process no longer does any work.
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

public class HikariPool240 {

	static String className = "HikariPool";
	static int classNameHash = HashUtil.hash(className);
	private static int ok = 10;

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if (ok <= 0)
			return;

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(className);
			if (ConPool.isEmpty(poolEnum)){
				return ;
			}
			
			// The key text is registered only when ConPool returns a non-empty enumeration.
			DataTextAgent.DBC.add(classNameHash, className);

			int numAct = 0;
			int numIdle = 0;
			while (poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				if (pool == null) {
					continue;
				}
				
				int act = ReflectUtil.getInt(pool, "getActiveConnections");
				// Negative results are skipped, so a pool whose getter cannot be read adds
				// nothing; zero is accepted.
				if (act >= 0)
					numAct += act;
				int idle = ReflectUtil.getInt(pool, "getIdleConnections");
				if (idle >= 0)
					numIdle += idle;

			}
			// The totals are added once per call, even when both are zero.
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
