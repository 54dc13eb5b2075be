/*
 * String-keyed LinkedTable that returns its keys as a StringEnumer, builds StringKeyLinkedEntry
 * nodes with public key and value getters, and narrows setMax so configuration calls chain on this
 * type.
 */
package valvadex.util;

public class StringKeyLinkedMap<V> extends LinkedTable<String, V, StringKeyLinkedMap.StringKeyLinkedEntry<V>> {
	public StringKeyLinkedMap() {
		super(16, 0.75f);
	}

	@Override
	public StringKeyLinkedMap<V> setMax(int max) {
		super.setMax(max);
		return this;
	}

	@Override
	public StringEnumer keys() {
		return new StringEnumer(super.keys());
	}

	@Override
	StringKeyLinkedEntry<V> entry(String key, V value) {
		return new StringKeyLinkedEntry<V>(key, value);
	}

	public static class StringKeyLinkedEntry<V> extends Node<String, V> {
		StringKeyLinkedEntry(String key, V value) {
			super(key, value);
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
