/*
 * Moves configuration between text, system properties, Configure's fields and wire Values. The
 * JSON reader scans the text once, alternating key and value tokens. It collects the pairs first
 * and sets system properties only after the whole object has parsed. Placeholder substitution
 * resolves ${name} from system properties. The field dump and toValue together turn Configure's
 * public fields into Values.
 */
package valvadex.lang.conf;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.IntSet;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;

public class ConfigValueUtil {

	/**
	 * Sets each pair of a flat JSON object of strings, numbers or booleans, e.g.
	 * {"valvadex.server.port":"6601"}, as a system property. Anything else sets nothing.
	 */
	public static void jsonToSystemProperties(String json) {
		String s = json.trim();
		int n = s.length() - 1;
		// The text needs at least "{" and "}". n is the index of the closing brace, so the scan
		// covers only indexes 1 to n-1, and "{}" sets nothing.
		if (n < 1 || s.charAt(0) != '{' || s.charAt(n) != '}')
			return;
		Properties found = new Properties();
		StringBuilder token = new StringBuilder();
		String key = null;
		// The loop's i++ steps over the ':' or ',' that ended the previous token.
		for (int i = 1;; i++) {
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= n)
				break;
			token.setLength(0);
			// In a quoted token a backslash makes the next character literal, so \" gives a quote
			// and \n gives the letter n.
			if (s.charAt(i) == '"') {
				for (i++; i < n && s.charAt(i) != '"'; i++) {
					if (s.charAt(i) == '\\' && i + 1 < n)
						i++;
					token.append(s.charAt(i));
				}
				// If no closing quote appears before the brace, the input is malformed and nothing
				// is set. Otherwise i moves past the quote.
				if (i++ >= n)
					return;
			} else {
				// An unquoted token runs to the next comma or colon, for example 6601 or true.
				// Surrounding spaces are trimmed later, and only for values.
				while (i < n && s.charAt(i) != ',' && s.charAt(i) != ':')
					token.append(s.charAt(i++));
			}
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			// Reaching the closing brace counts as a comma, which ends the last value.
			char sep = i < n ? s.charAt(i) : ',';
			// A key must be followed by ':' and a value by ',' or the end. For example, {"a":"1",
			// "b":2} sets a=1 and b=2, while {"a","b"} sets nothing.
			if (key == null) {
				if (sep != ':')
					return;
				key = token.toString();
			} else {
				if (sep != ',')
					return;
				found.setProperty(key, token.toString().trim());
				key = null;
			}
		}
		// A key without a value, as in {"a":}, rejects the whole object.
		if (key != null)
			return;
		for (String k : found.stringPropertyNames())
			System.setProperty(k, found.getProperty(k));
	}

	/** A copy in which ${name} is replaced by the system property name, when that is set. */
	public static Properties replaceSysProp(Properties p) {
		Properties out = new Properties();
		for (String k : p.stringPropertyNames()) {
			String v = p.getProperty(k);
			StringBuilder sb = new StringBuilder();
			int from = 0;
			// Each ${ that has a later } is replaced, and names that are not set stay as written.
			// For example, "${app.dir}/log" with app.dir=/opt becomes "/opt/log". The text after
			// the last placeholder is appended below.
			for (int s, e; (s = v.indexOf("${", from)) >= 0 && (e = v.indexOf('}', s + 2)) >= 0; from = e + 1) {
				String sys = System.getProperty(v.substring(s + 2, e));
				sb.append(v, from, s).append(sys == null ? v.substring(s, e + 1) : sys);
			}
			out.setProperty(k, sb.append(v.substring(from)).toString());
		}
		return out;
	}

	/** Name to value of every public instance field of conf. */
	public static StringKeyLinkedMap<Object> getConfigValues(Configure conf) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		// getFields includes inherited public fields, and static ones are skipped.
		for (Field f : Configure.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				map.put(f.getName(), f.get(conf));
			} catch (IllegalAccessException e) {
			}
		}
		return map;
	}

	public static Value toValue(Object o) {
		if (o == null || o instanceof String)
			return new TextValue((String) o);
		if (o instanceof Number)
			return new DecimalValue(((Number) o).longValue());
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		ListValue list = new ListValue();
		if (o.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(o); i++)
				list.add(toValue(Array.get(o, i)));
			return list;
		}
		// IntSet, StringSet and StringLinkedSet become a list of their keys. Any other object
		// falls back to its toString text.
		Enumeration<?> en = o instanceof IntSet ? ((IntSet) o).keys()
				: o instanceof StringSet ? ((StringSet) o).keys()
						: o instanceof StringLinkedSet ? ((StringLinkedSet) o).keys() : null;
		if (en == null)
			return new TextValue(o.toString());
		while (en.hasMoreElements())
			list.add(toValue(en.nextElement()));
		return list;
	}
}
