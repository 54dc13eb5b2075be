/*
 * Growable array of primitive longs that doubles its backing array when full and allows reads only
 * below the current size.
 */
package valvadex.util;

import java.util.Arrays;

public class LongList {
	private long[] data;
	private int size;

	public LongList(int initCapacity) {
		// At least 1, so doubling from a full array never stays at zero: capacity 1 grows to 2,
		// then 4, then 8.
		data = new long[Math.max(initCapacity, 1)];
	}

	public void add(long value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}

	public long get(int i) {
		if (i >= size)
			throw new IndexOutOfBoundsException(i + " >= " + size);
		return data[i];
	}

	public int size() {
		return size;
	}

	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(data, size));
	}
}
