package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Estimated distinct users, with the HyperLogLog registers it was taken from. */
public class RealtimeUserPack1 extends AbstractPack {
	public int cadinality;
	public byte[] logbits;

	public short getPackType() {
		return PackEnum.REALTIME_USER_1;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(cadinality).writeBlob(logbits);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		cadinality = (int) in.readDecimal();
		logbits = in.readBlob();
		return this;
	}
}
