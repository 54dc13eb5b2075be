/*
 * Null-tolerant string helpers for emptiness tests, truncation, whitespace removal, two kinds of
 * splitting and trimming. Most return null for null input, while trimToEmpty and trimEmpty return
 * an empty string instead.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String limiting(String s, int max) {
		// Keeps the first max characters, e.g. limiting("abcdef", 3) gives "abc"; a negative max
		// makes substring throw.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String removeWhitespace(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Character.isWhitespace counts tabs and line breaks but not the non-breaking space,
			// which stays in the result.
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		return sb.toString();
	}

	public static String[] split(String s, char delim) {
		return split(s, String.valueOf(delim));
	}

	/**
	 * Splits at each occurrence of the whole delimiter; empty parts are dropped, so "" gives an
	 * empty array. null gives null.
	 */
	public static String[] split(String s, String delim) {
		if (s == null)
			return null;
		List<String> out = new ArrayList<String>();
		int pos = 0;
		// Using <= lets the final segment after the last delimiter be read; trace "a,,b" with ",":
		// adds "a", skips the empty part between commas, adds "b", then pos 5 ends the loop.
		while (pos <= s.length()) {
			int x = s.indexOf(delim, pos);
			if (x < 0)
				x = s.length();
			if (x > pos)
				out.add(s.substring(pos, x));
			// Skipping the whole delimiter makes a multi-character delimiter such as "::" split as
			// one unit.
			pos = x + delim.length();
		}
		return out.toArray(new String[out.size()]);
	}

	// any char of delims separates (StringTokenizer); null gives null
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return null;
		StringTokenizer st = new StringTokenizer(s, delims);
		// countTokens sizes the array exactly, so the loop takes every token and no more.
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++)
			out[i] = st.nextToken();
		return out;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimEmpty(String s) {
		// Same result as trimToEmpty.
		return trimToEmpty(s);
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}
}
