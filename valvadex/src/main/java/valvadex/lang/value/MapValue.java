package valvadex.lang.value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

/** Text keys to values, in insertion order. */
public class MapValue extends Value {
	private final Map<String, Value> map = new LinkedHashMap<String, Value>();

	public void put(String key, Value v) {
		map.put(key, v);
	}

	public void put(String key, String v) {
		map.put(key, new TextValue(v));
	}

	public void put(String key, long v) {
		map.put(key, new DecimalValue(v));
	}

	public Value get(String key) {
		return map.get(key);
	}

	/** The text of a TextValue, the printed form of other values, null when absent. */
	public String getText(String key) {
		return text(map.get(key));
	}

	/** 0 unless the entry is a DecimalValue. */
	public long getLong(String key) {
		return number(map.get(key));
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		map.put(key, list);
		return list;
	}

	/** The list under key, made when there is none. */
	public ListValue internList(String key) {
		Value v = map.get(key);
		return v instanceof ListValue ? (ListValue) v : newList(key);
	}

	public int size() {
		return map.size();
	}

	public StringEnumer keys() {
		return new StringEnumer(Collections.enumeration(new ArrayList<String>(map.keySet())));
	}

	public byte getValueType() {
		return ValueEnum.MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(map.size());
		for (Map.Entry<String, Value> e : map.entrySet())
			out.writeText(e.getKey()).writeValue(e.getValue());
	}

	public Value read(DataInputX in) {
		map.clear();
		for (long n = in.readDecimal(); n > 0; n--)
			map.put(in.readText(), in.readValue());
		return this;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
