/*
 * Wraps a byte array as a Value whose body is a length-prefixed blob: one length byte below 255,
 * otherwise 255 followed by a four-byte length.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

public class BlobValue extends Value {
	/** null is sent as empty. */
	public byte[] value;

	public BlobValue() {
	}

	public BlobValue(byte[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.BLOB;
	}

	public void write(DataOutputX out) {
		out.writeBlob(value);
	}

	public Value read(DataInputX in) {
		value = in.readBlob();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.text(value);
	}
}
