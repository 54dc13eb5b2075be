package valvadex.util;

public class BitUtil {
	public static long composite(int high, int low) {
		return ((long) high << 32) | (low & 0xffffffffL);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}
}
