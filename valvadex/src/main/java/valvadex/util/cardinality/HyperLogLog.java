package valvadex.util.cardinality;

/**
 * Estimates the number of distinct longs offered, with 2^12 one-byte registers (about 1.6%
 * standard error). Small counts use linear counting, which is also taken while its estimate is
 * below 3 * 2^12, where the raw estimate is still biased upwards.
 */
public class HyperLogLog {
	private static final int P = 12;
	private static final int M = 1 << P;
	private final byte[] registers = new byte[M];

	public void offer(long value) {
		long h = mix(value);
		int idx = (int) (h >>> (64 - P));
		// position of the first 1 bit after the index bits; the guard bit caps it at 64 - P + 1
		int rank = Long.numberOfLeadingZeros((h << P) | (1L << (P - 1))) + 1;
		if (rank > registers[idx])
			registers[idx] = (byte) rank;
	}

	public long cardinality() {
		double sum = 0;
		int zeros = 0;
		for (byte r : registers) {
			sum += 1.0 / (1L << r);
			if (r == 0)
				zeros++;
		}
		if (zeros > 0) {
			double linear = M * Math.log((double) M / zeros);
			if (linear <= 3 * M)
				return Math.round(linear);
		}
		return Math.round(0.7213 / (1 + 1.079 / M) * M * M / sum);
	}

	/** The registers, one byte each, for a receiver that merges or estimates them. */
	public byte[] getBytes() {
		return registers;
	}

	// 64-bit finalizer of MurmurHash3
	private static long mix(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}
}
