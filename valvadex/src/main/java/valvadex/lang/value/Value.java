package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of the wire format; DataOutputX.writeValue writes the type byte before the body.
 */
public abstract class Value {
	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract Value read(DataInputX in);

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	static String text(Value v) {
		return v instanceof TextValue ? ((TextValue) v).value : v == null ? null : v.toString();
	}

	static long number(Value v) {
		return v instanceof DecimalValue ? ((DecimalValue) v).value : 0;
	}
}
