/*
 * Specializes LinkedTable for Long keys: it narrows setMax and keys to this class's own types,
 * builds LongKeyLinkedEntry nodes whose getKey returns a primitive long, and routes value creation
 * to an overridable create(long).
 */
package valvadex.util;

public class LongKeyLinkedMap<V> extends LinkedTable<Long, V, LongKeyLinkedMap.LongKeyLinkedEntry<V>> {
	public LongKeyLinkedMap() {
		this(16, 0.75f);
	}

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	public LongKeyLinkedMap<V> setMax(int max) {
		super.setMax(max);
		return this;
	}

	/**
	 * Gives null unless a subclass overrides it; the final boxed create below forwards every call
	 * here, so subclasses override only this one.
	 */
	protected V create(long key) {
		return null;
	}

	@Override
	protected final V create(Long key) {
		return create(key.longValue());
	}

	@Override
	public LongEnumer keys() {
		return new LongEnumer(super.keys());
	}

	@Override
	LongKeyLinkedEntry<V> entry(Long key, V value) {
		return new LongKeyLinkedEntry<V>(key, value);
	}

	public static class LongKeyLinkedEntry<V> extends Node<Long, V> {
		LongKeyLinkedEntry(Long key, V value) {
			super(key, value);
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
