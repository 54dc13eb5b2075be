/*
 * Long-to-long LinkedTable whose entries expose both key and value as primitive longs; setMax
 * returns this type so configuration calls chain.
 */
package valvadex.util;

public class LongLongLinkedMap extends LinkedTable<Long, Long, LongLongLinkedMap.LongLongLinkedEntry> {
	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	public LongLongLinkedMap setMax(int max) {
		super.setMax(max);
		return this;
	}

	@Override
	LongLongLinkedEntry entry(Long key, Long value) {
		return new LongLongLinkedEntry(key, value);
	}

	public static class LongLongLinkedEntry extends Node<Long, Long> {
		LongLongLinkedEntry(Long key, Long value) {
			super(key, value);
		}

		public long getKey() {
			return key;
		}

		public long getValue() {
			// Unboxing throws NullPointerException if a null value was stored under the key.
			return value;
		}
	}
}
