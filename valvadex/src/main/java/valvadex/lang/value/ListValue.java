package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue extends Value {
	private final List<Value> list = new ArrayList<Value>();

	public void add(Value v) {
		list.add(v);
	}

	public void add(String v) {
		list.add(new TextValue(v));
	}

	public void add(long v) {
		list.add(new DecimalValue(v));
	}

	public Value get(int i) {
		return list.get(i);
	}

	/** The text of a TextValue, the printed form of other values. */
	public String getString(int i) {
		return text(list.get(i));
	}

	/** 0 unless the entry is a DecimalValue. */
	public long getLong(int i) {
		return number(list.get(i));
	}

	public int size() {
		return list.size();
	}

	public byte getValueType() {
		return ValueEnum.LIST;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(list.size());
		for (Value v : list)
			out.writeValue(v);
	}

	public Value read(DataInputX in) {
		list.clear();
		for (long n = in.readDecimal(); n > 0; n--)
			list.add(in.readValue());
		return this;
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
