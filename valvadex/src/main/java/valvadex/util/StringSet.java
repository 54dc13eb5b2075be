/*
 * String set on LinkedTable that can be seeded from an array; a null array leaves it empty.
 */
package valvadex.util;

public class StringSet extends LinkedTable<String, Object, LinkedTable.Node<String, Object>> {
	public StringSet() {
		super(16, 0.75f);
	}

	public StringSet(String[] keys) {
		this();
		// Duplicate strings in the array collapse to a single key.
		for (int i = 0; keys != null && i < keys.length; i++)
			put(keys[i], null);
	}

	public boolean hasKey(String key) {
		return containsKey(key);
	}
}
