/*
 * String-to-Integer LinkedTable created with capacity 16 and load factor 0.75.
 */
package valvadex.util;

public class StringIntMap extends LinkedTable<String, Integer, LinkedTable.Node<String, Integer>> {
	public StringIntMap() {
		super(16, 0.75f);
	}
}
