package valvadex.agent.counter.task.ds;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls a public method of an application's object, whose class the agent cannot name: the
 * figures of a pool, the servlet request and response.
 */
public class ReflectUtil {
	/** -1 when the method is missing, fails or gives no number. */
	public static int getInt(Object o, String method) {
		Object v = call(o, method, null, null);
		return v instanceof Number ? ((Number) v).intValue() : -1;
	}

	/** null when the method is missing, fails or gives null. */
	public static String getString(Object o, String method) {
		Object v = call(o, method, null, null);
		return v == null ? null : v.toString();
	}

	/** Per class, the methods found by name. */
	private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<Map<String, Method>>() {
		protected Map<String, Method> computeValue(Class<?> type) {
			return new ConcurrentHashMap<String, Method>();
		}
	};

	/** o.method(), or o.method(arg) with argType; null when the method is missing or fails. */
	public static Object call(Object o, String method, Class<?> argType, Object arg) {
		try {
			Map<String, Method> cache = METHODS.get(o.getClass());
			Method m = cache.get(method);
			if (m == null) {
				m = argType == null ? o.getClass().getMethod(method) : o.getClass().getMethod(method, argType);
				try {
					// a public method of a class that is not public
					m.setAccessible(true);
				} catch (Throwable t) {
				}
				cache.put(method, m);
			}
			return argType == null ? m.invoke(o) : m.invoke(o, arg);
		} catch (Throwable t) {
			return null;
		}
	}
}
