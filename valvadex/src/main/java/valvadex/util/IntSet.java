package valvadex.util;

public class IntSet extends LinkedTable<Integer, Object, LinkedTable.Node<Integer, Object>> {
	public IntSet() {
		super(16, 0.75f);
	}

	public void put(int key) {
		put(key, null);
	}

	public void putStrHash(String s) {
		put(s.hashCode());
	}

	public boolean contains(int key) {
		return containsKey(key);
	}
}
