/*
 * Wraps one MapValue of extension data; write sends it after the AbstractPack part, and read
 * replaces data with the map read back.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

public class ExtensionPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return PackEnum.EXTENSION;
	}

	public boolean isEmpty() {
		return data.size() == 0;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeValue(data);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		data = (MapValue) in.readValue();
		return this;
	}
}
