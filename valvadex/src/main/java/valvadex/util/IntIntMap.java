package valvadex.util;

/** int to int; a missing key reads as 0. */
public class IntIntMap extends LinkedTable<Integer, Integer, LinkedTable.Node<Integer, Integer>> {
	public IntIntMap() {
		this(16, 0.75f);
	}

	public IntIntMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	public synchronized int get(int key) {
		Node<Integer, Integer> e = find(key);
		return e == null ? 0 : e.value;
	}

	public synchronized void add(int key, int value) {
		put(key, get(key) + value);
	}

	@Override
	public IntEnumer keys() {
		return new IntEnumer(super.keys());
	}
}
