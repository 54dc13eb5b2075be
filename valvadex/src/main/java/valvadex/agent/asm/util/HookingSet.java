package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.util.StringUtil;

/**
 * The methods to hook in the classes that classMatch accepts. A hook setting lists entries such as
 * "com.x.Svc.find*" or "com.x.*Dao.get(Ljava/lang/String;)V": the last dotted part is the method
 * pattern (with an optional descriptor), the rest the class pattern; '*' matches any characters.
 */
public class HookingSet {

	public static class Matcher {
		private final String pattern;

		public Matcher(String pattern) {
			this.pattern = pattern;
		}

		public boolean include(String text) {
			return match(pattern, 0, text, 0);
		}

		private static boolean match(String p, int pi, String t, int ti) {
			while (pi < p.length()) {
				char c = p.charAt(pi);
				if (c == '*') {
					for (int i = ti; i <= t.length(); i++) {
						if (match(p, pi + 1, t, i))
							return true;
					}
					return false;
				}
				if (ti >= t.length() || t.charAt(ti) != c)
					return false;
				pi++;
				ti++;
			}
			return ti == t.length();
		}
	}

	public Matcher classMatch;
	private List<Matcher> names = new ArrayList<Matcher>();
	private List<String> descs = new ArrayList<String>();

	public HookingSet(String classPattern) {
		this.classMatch = new Matcher(classPattern);
	}

	/**
	 * Adds "name" or "name(desc)". A descriptor may be given without its return type, as in
	 * "find(Ljava/lang/String;)".
	 */
	public void add(String method) {
		int x = method.indexOf('(');
		names.add(new Matcher(x < 0 ? method : method.substring(0, x)));
		descs.add(x < 0 ? null : method.substring(x));
	}

	public boolean isA(String name, String desc) {
		for (int i = 0; i < names.size(); i++) {
			String d = descs.get(i);
			if (names.get(i).include(name) && (d == null || desc.startsWith(d)))
				return true;
		}
		return false;
	}

	public static List<HookingSet> getHookingMethodSet(String patterns) {
		return new ArrayList<HookingSet>(parse(patterns).values());
	}

	/**
	 * Keyed by the internal name of the class, for exact lookups of a superclass or interface.
	 */
	public static HashMap<String, HookingSet> getHookingClassMethodSet(String patterns) {
		return new HashMap<String, HookingSet>(parse(patterns));
	}

	private static Map<String, HookingSet> parse(String patterns) {
		Map<String, HookingSet> out = new LinkedHashMap<String, HookingSet>();
		String[] items = StringUtil.tokenizer(patterns, ",");
		for (int i = 0; items != null && i < items.length; i++) {
			String item = items[i].trim();
			int p = item.indexOf('(');
			int x = item.lastIndexOf('.', p < 0 ? item.length() : p);
			if (x <= 0)
				continue;
			String cls = item.substring(0, x).replace('.', '/');
			HookingSet set = out.get(cls);
			if (set == null) {
				set = new HookingSet(cls);
				out.put(cls, set);
			}
			set.add(item.substring(x + 1));
		}
		return out;
	}

	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> out = new HashSet<String>();
		String[] items = StringUtil.tokenizer(classes, ",");
		for (int i = 0; items != null && i < items.length; i++) {
			String s = items[i].trim();
			if (s.length() > 0)
				out.add(s.replace('.', '/'));
		}
		return out;
	}

	/**
	 * Parses "com.x.Pool:key, com.y.Other" into internal class names and their keys. A class
	 * without a key uses its own dotted name as the key.
	 */
	public static Map<String, String> getClassAndKey(String classes) {
		Map<String, String> out = new HashMap<String, String>();
		String[] items = StringUtil.tokenizer(classes, ",");
		for (int i = 0; items != null && i < items.length; i++) {
			String s = items[i].trim();
			int x = s.indexOf(':');
			String cls = (x < 0 ? s : s.substring(0, x)).trim();
			if (cls.length() > 0)
				out.put(cls.replace('.', '/'), x < 0 ? cls : s.substring(x + 1).trim());
		}
		return out;
	}
}
