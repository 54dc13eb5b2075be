/*
 * Set of longs held as LinkedTable keys with null values; put adds a key and contains tests for
 * it.
 */
package valvadex.util;

public class LongLinkedSet extends LinkedTable<Long, Object, LinkedTable.Node<Long, Object>> {
	public LongLinkedSet() {
		super(16, 0.75f);
	}

	@Override
	public LongLinkedSet setMax(int max) {
		super.setMax(max);
		return this;
	}

	public void put(long key) {
		put(key, null);
	}

	public boolean contains(long key) {
		return containsKey(key);
	}
}
