package valvadex.util;

public class IntKeyLinkedMap<V> extends LinkedTable<Integer, V, IntKeyLinkedMap.IntKeyLinkedEntry<V>> {
	public IntKeyLinkedMap() {
		this(16, 0.75f);
	}

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	public IntKeyLinkedMap<V> setMax(int max) {
		super.setMax(max);
		return this;
	}

	protected V create(int key) {
		return null;
	}

	@Override
	protected final V create(Integer key) {
		return create(key.intValue());
	}

	@Override
	IntKeyLinkedEntry<V> entry(Integer key, V value) {
		return new IntKeyLinkedEntry<V>(key, value);
	}

	public static class IntKeyLinkedEntry<V> extends Node<Integer, V> {
		IntKeyLinkedEntry(Integer key, V value) {
			super(key, value);
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
