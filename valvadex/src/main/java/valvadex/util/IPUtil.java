package valvadex.util;

public class IPUtil {
	public static byte[] toBytes(String ip) {
		int n = toInt(ip);
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	// 0 when ip is not a dotted IPv4 address
	public static int toInt(String ip) {
		if (ip == null)
			return 0;
		String[] p = ip.trim().split("\\.", -1);
		if (p.length != 4)
			return 0;
		int n = 0;
		try {
			for (String x : p) {
				int b = Integer.parseInt(x);
				if (b < 0 || b > 255)
					return 0;
				n = (n << 8) | b;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return n;
	}

	public static String toString(int ip) {
		return (ip >>> 24) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}
}
