package valvadex.util;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ClassUtil {
	public static Map<Integer, String> getPublicFinalValueMap(Class<?> c, Class<?> type) {
		Map<Integer, String> map = new HashMap<Integer, String>();
		for (Field f : c.getFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) && Modifier.isFinal(mod) && f.getType() == type) {
				try {
					map.put(((Number) f.get(null)).intValue(), f.getName());
				} catch (Exception e) {
				}
			}
		}
		return map;
	}

	public static Map<String, Integer> getPublicFinalNameMap(Class<?> c, Class<?> type) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> e : getPublicFinalValueMap(c, type).entrySet())
			map.put(e.getValue(), e.getKey());
		return map;
	}

	public static IntKeyMap<String> getConstantValueMap(Class<?> c, Class<?> type) {
		IntKeyMap<String> map = new IntKeyMap<String>();
		for (Map.Entry<Integer, String> e : getPublicFinalValueMap(c, type).entrySet())
			map.put(e.getKey(), e.getValue());
		return map;
	}

	public static StringIntMap getConstantKeyMap(Class<?> c, Class<?> type) {
		StringIntMap map = new StringIntMap();
		for (Map.Entry<Integer, String> e : getPublicFinalValueMap(c, type).entrySet())
			map.put(e.getValue(), e.getKey());
		return map;
	}

	public static byte[] getByteCode(Class<?> c) {
		String name = c.getName().replace('.', '/') + ".class";
		ClassLoader loader = c.getClassLoader();
		InputStream in = null;
		try {
			// for JDK classes on 9+ the system resources answer with jrt:/ URLs
			in = loader == null ? ClassLoader.getSystemResourceAsStream(name) : loader.getResourceAsStream(name);
			return in == null ? null : FileUtil.readAll(in);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}
}
