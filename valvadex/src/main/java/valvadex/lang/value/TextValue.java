package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue extends Value {
	/** null is sent as "". */
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public Value read(DataInputX in) {
		value = in.readText();
		return this;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
