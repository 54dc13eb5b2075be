package valvadex.net;

public class NetFlag {
	/** Low two bits of a frame flag: 0 plain, 1 hidden, 2 encrypted. */
	public static int getSecureMask(byte flag) {
		return flag & 3;
	}
}
