/*
 * Dumps the readable state of every live pool object registered in ConPool under a class id into
 * four parallel lists of a MapValue: context, name, key and value. For each pool it calls, by
 * reflection, every public no-argument method that returns a number, boolean or String and is not
 * excluded. It records each result as a string. Optional substring filters on context, name and
 * key narrow which entries are recorded.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

public class DBPoolClassUtil {
	
	/**
	 * Methods never invoked: Object methods and calls that fetch connections, passwords or
	 * writers, or that act on the pool, such as purging or testing idle connections.
	 */
	static private HashSet<String> ignore = new  HashSet<String>();
	static {
		ignore.add("toString");
		ignore.add("hashCode");
		ignore.add("getClass");
		ignore.add("getGroups");
		ignore.add("getResources");
		ignore.add("getConnection");
		ignore.add("getLogWriter");
		ignore.add("getPassword");
		ignore.add("purge");
		ignore.add("purgeOnReturn");
		ignore.add("testAllIdle");
	}
    /**
     * The four lists stay aligned: each recorded entry adds one element to each, so index i in
     * every list describes the same method call.
     */
    public static void readDbPoolStatus(String classId, MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.internList("context");
		ListValue nameLv = result.internList("name");
		ListValue keyLv = result.internList("key");
		ListValue valueLv = result.internList("value");
		Configure conf = Configure.getInstance();
		
		Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classId);
		if (ConPool.isEmpty(poolEnum)) {
			return;
		}
		// Filtering applies only when at least one filter is non-empty; an empty filter then
		// matches everything through has.
		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName) || StringUtil.isNotEmpty(fKey);
		try{
		while (poolEnum.hasMoreElements()) {
			Object o = poolEnum.nextElement().get();
			if (o == null)
				continue;
			// The name joins the runtime class and hashCode, so pools of one class are told apart;
			// a class a.B with hash 42 becomes a.B(42).
			String className = o.getClass().getName() + "(" + o.hashCode() + ")";
			Method[] m = o.getClass().getMethods();
			for (int i = 0; i < m.length; i++) {
				if (m[i].getParameterTypes().length > 0)
					continue;
				String methodName = m[i].getName();
				if (ignore.contains(methodName))
					continue;
				if (conf.dbpool_ignore_method.contains(methodName))
					continue;
				if (isRtnOk(m[i].getReturnType()) == false)
					continue;
                try {
                		// The method is invoked only after the filters pass, so filtered-out
                		// methods are never called. A failure in one method is logged and the next
                		// method is tried.
                		if(hasFilter== false || (has(classId, fContext) && has(className, fName) && has(methodName, fKey))){
            				Object v = m[i].invoke(o);
            				contextLv.add(classId);
            				nameLv.add(className);
            				keyLv.add(methodName);
            				valueLv.add(CastUtil.cString(v));
                		}
                } catch (Throwable e) {
                	Logger.println("A219", 10, "e1 " + e, e); 
                }
			}
		}
		} catch (Throwable t) {
			Logger.println("A219", 10, "e2 " + t, t); 
		}
    }

	private static boolean isRtnOk(Class<?> rt) {
		if (rt == int.class || rt == Integer.class)
			return true;
		if (rt == long.class || rt == Long.class)
			return true;
		if (rt == float.class || rt == Float.class)
			return true;
		if (rt == double.class || rt == Double.class)
			return true;
		if (rt == boolean.class || rt == Boolean.class)
			return true;
		if (rt == String.class)
			return true;
		return false;
	}
	private static boolean has(String k, String filter) {
		if(StringUtil.isEmpty(filter)) return true;
		// Plain case-sensitive substring match.
		return k.contains(filter);
	}

}
