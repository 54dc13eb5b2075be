/*
 * Wraps one MapValue record. write sends it after the AbstractPack part, and read replaces data
 * with the value read back, throwing ClassCastException if another value type arrives.
 */
package valvadex.lang.pack.bsm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.MapValue;

public class BsmRecordPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return PackEnum.BSM_RECORD;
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
