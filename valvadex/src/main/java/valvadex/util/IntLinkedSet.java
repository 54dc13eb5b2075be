package valvadex.util;

public class IntLinkedSet extends LinkedTable<Integer, Object, LinkedTable.Node<Integer, Object>> {
	public IntLinkedSet() {
		super(16, 0.75f);
	}

	@Override
	public IntLinkedSet setMax(int max) {
		super.setMax(max);
		return this;
	}

	public void put(int key) {
		put(key, null);
	}

	public boolean contains(int key) {
		return containsKey(key);
	}
}
