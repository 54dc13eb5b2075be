/*
 * Maps int keys to nested Values and writes them as a count followed by key and value pairs, each
 * value with its own type byte from writeValue. read clears the map first, so reading into an
 * existing instance replaces its contents instead of merging with them.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;

/** int keys (usually text hashes) to values, in insertion order. */
public class IntMapValue extends Value {
	private final Map<Integer, Value> map = new LinkedHashMap<Integer, Value>();

	public void put(int key, Value v) {
		map.put(key, v);
	}

	public void put(int key, String v) {
		map.put(key, new TextValue(v));
	}

	public Value get(int key) {
		return map.get(key);
	}

	public String getText(int key) {
		return text(map.get(key));
	}

	public IntEnumer keys() {
		// The keys are copied into a list first, so later puts cannot disturb an enumeration that
		// has already been handed out.
		return new IntEnumer(Collections.enumeration(new ArrayList<Integer>(map.keySet())));
	}

	public byte getValueType() {
		return ValueEnum.INT_MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(map.size());
		for (Map.Entry<Integer, Value> e : map.entrySet())
			out.writeDecimal(e.getKey()).writeValue(e.getValue());
	}

	public Value read(DataInputX in) {
		map.clear();
		for (long n = in.readDecimal(); n > 0; n--)
			map.put((int) in.readDecimal(), in.readValue());
		return this;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
