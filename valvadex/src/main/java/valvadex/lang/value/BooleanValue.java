/*
 * Wraps a boolean as a Value. Its body is a single byte, 1 for true and 0 for false, after the
 * type byte that writeValue writes first.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue extends Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BOOLEAN;
	}

	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	public Value read(DataInputX in) {
		value = in.readBoolean();
		return this;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
