package valvadex.util;

public class LinkedMap<K, V> extends LinkedTable<K, V, LinkedMap.LinkedEntry<K, V>> {
	public LinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor);
	}

	@Override
	public LinkedMap<K, V> setMax(int max) {
		super.setMax(max);
		return this;
	}

	@Override
	LinkedEntry<K, V> entry(K key, V value) {
		return new LinkedEntry<K, V>(key, value);
	}

	public static class LinkedEntry<K, V> extends Node<K, V> {
		LinkedEntry(K key, V value) {
			super(key, value);
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
