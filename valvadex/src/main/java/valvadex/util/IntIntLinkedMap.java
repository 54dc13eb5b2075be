package valvadex.util;

/** int to int; a missing key reads as 0. */
public class IntIntLinkedMap extends LinkedTable<Integer, Integer, IntIntLinkedMap.IntIntLinkedEntry> {
	public IntIntLinkedMap() {
		this(16, 0.75f);
	}

	public IntIntLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	public IntIntLinkedMap setMax(int max) {
		super.setMax(max);
		return this;
	}

	public synchronized int get(int key) {
		Node<Integer, Integer> e = find(key);
		return e == null ? 0 : e.value;
	}

	/** Adds to the value of a present key; a new key is only added while the map is not full. */
	public synchronized void addNoOver(int key, int value) {
		Node<Integer, Integer> e = find(key);
		if (e != null)
			e.value += value;
		else if (!isFull())
			put(key, value);
	}

	@Override
	IntIntLinkedEntry entry(Integer key, Integer value) {
		return new IntIntLinkedEntry(key, value);
	}

	public static class IntIntLinkedEntry extends Node<Integer, Integer> {
		IntIntLinkedEntry(Integer key, Integer value) {
			super(key, value);
		}

		public int getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}
	}
}
