package valvadex.util;

/**
 * Base-32 text of a long, read as unsigned so negative ids need no sign (at most 13 chars).
 */
public class Hexa32 {
	public static String toString32(long n) {
		return Long.toUnsignedString(n, 32);
	}

	// throws NumberFormatException on bad input
	public static long toLong32(String s) {
		return Long.parseUnsignedLong(s, 32);
	}
}
