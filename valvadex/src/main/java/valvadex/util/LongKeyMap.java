/*
 * Long-keyed LinkedTable created with capacity 16 and load factor 0.75, whose keys come back as a
 * LongEnumer.
 */
package valvadex.util;

public class LongKeyMap<V> extends LinkedTable<Long, V, LinkedTable.Node<Long, V>> {
	public LongKeyMap() {
		super(16, 0.75f);
	}

	@Override
	public LongEnumer keys() {
		return new LongEnumer(super.keys());
	}
}
