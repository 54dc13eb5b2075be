package valvadex.util;

import java.nio.charset.StandardCharsets;

public class HashUtil {
	/**
	 * 32-bit FNV-1a over the UTF-8 bytes: the collector maps these values back to the texts, so it
	 * must not change between runs or JVMs. null or "" gives 0.
	 */
	public static int hash(String s) {
		if (s == null || s.length() == 0)
			return 0;
		int h = 0x811c9dc5;
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			h ^= b & 0xff;
			h *= 0x01000193;
		}
		return h;
	}
}
