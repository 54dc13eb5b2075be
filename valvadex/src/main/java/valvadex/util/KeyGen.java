package valvadex.util;

import java.util.Random;

public class KeyGen {
	private static final Random rand = new Random();

	public static void setSeed(long seed) {
		rand.setSeed(seed);
	}

	// never 0: 0 means "no id"
	public static long next() {
		long n;
		do {
			n = rand.nextLong();
		} while (n == 0);
		return n;
	}
}
