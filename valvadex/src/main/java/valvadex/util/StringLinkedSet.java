/*
 * Set of strings held as LinkedTable keys with null values, offering an enumeration and an array
 * copy of its elements.
 */
package valvadex.util;

import java.util.Enumeration;

public class StringLinkedSet extends LinkedTable<String, Object, LinkedTable.Node<String, Object>> {
	public StringLinkedSet() {
		super(16, 0.75f);
	}

	public void put(String key) {
		put(key, null);
	}

	public boolean contains(String key) {
		return containsKey(key);
	}

	public StringEnumer elements() {
		return new StringEnumer(keys());
	}

	/** The elements in insertion order. */
	public synchronized String[] getArray() {
		// This method holds the object's monitor while it sizes the array and walks the keys, and
		// the loop takes exactly size() keys.
		String[] out = new String[size()];
		Enumeration<String> en = keys();
		for (int i = 0; i < out.length; i++)
			out[i] = en.nextElement();
		return out;
	}
}
