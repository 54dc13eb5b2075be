package valvadex.util;

import java.util.Arrays;

public class IntList {
	private int[] data;
	private int size;

	public IntList(int initCapacity) {
		data = new int[Math.max(initCapacity, 1)];
	}

	public void add(int value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}

	public int get(int i) {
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
