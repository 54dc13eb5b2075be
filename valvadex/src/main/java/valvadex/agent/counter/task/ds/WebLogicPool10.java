/*
 * Samples the WebLogic connection pools that ConPool tracks under classNameId, reading their
 * unavailable and available counts by reflection into the caller's active and idle maps. Both maps
 * are keyed by the hash of the pool's runtime class name, and the name text is registered in
 * DataTextAgent.DBC so the hash can be resolved.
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

/**
 * weblogic.ConnectionPool
 * 
 * getNumAvailable
 * getNumUnavailable
 */
public class WebLogicPool10 {
	public static String classNameId = "weblogic.ConnectionPool";
	
	/**
	 * Failure budget: each Throwable escaping the enumeration loop decrements it, and once ten
	 * have occurred process returns at once.
	 */
	private static int ok = 10;
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		if(ok<=0)
			return;

		try {
			Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classNameId);
			while(poolEnum.hasMoreElements()) {
				Object pool = poolEnum.nextElement().get();
				try {
					if(pool==null)
						continue;
	
					String name = pool.getClass().getName();
					int nameHash = HashUtil.hash(name);
					DataTextAgent.DBC.add(nameHash,name);
	
					int numAct = ReflectUtil.getInt(pool, "getNumUnavailable");
					int numIdle= ReflectUtil.getInt(pool, "getNumAvailable");
	
					// Only non-negative counts are added; a negative value leaves the map
					// unchanged for that pool.
					if( numAct>=0)
						db_num_active.add(nameHash, numAct);
	
					if( numIdle>=0)
						db_num_idle.add(nameHash, numIdle);
				} catch (Exception e) {
				}
			}
			
		} catch (Throwable e) {
			ok--;
			Logger.println("A209",10, e.toString());
		}

	}

	public static void readDbPoolStatus(MapValue result, String fContext, String fName,String fKey) throws Exception {
		 DBPoolClassUtil.readDbPoolStatus(classNameId,result, fContext, fName, fKey);
	}

}
