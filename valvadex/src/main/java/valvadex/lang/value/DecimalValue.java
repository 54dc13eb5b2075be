/*
 * Wraps a long as a Value in the variable-length form: 0 takes only its length byte, 300 takes
 * three bytes, and Long.MAX_VALUE takes nine.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue extends Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	public Value read(DataInputX in) {
		value = in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
