package valvadex.agent.counter.task.ds;

import java.lang.reflect.Method;

/**
 * Reads a figure of a pool object of the application through a public no-arg getter.
 */
public class ReflectUtil {
	/** -1 when the method is missing, fails or gives no number. */
	public static int getInt(Object o, String method) {
		Object v = call(o, method);
		return v instanceof Number ? ((Number) v).intValue() : -1;
	}

	/** null when the method is missing, fails or gives null. */
	public static String getString(Object o, String method) {
		Object v = call(o, method);
		return v == null ? null : v.toString();
	}

	private static Object call(Object o, String method) {
		try {
			Method m = o.getClass().getMethod(method);
			// a public method of a class that is not public
			m.setAccessible(true);
			return m.invoke(o);
		} catch (Throwable t) {
			return null;
		}
	}
}
