package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Count of one error (class and message hashes) in one service, in a StatErrorPack. */
public class ErrorRec implements StatRecordsPack.Rec {
	public long error;
	public int service, hash;
	public byte type;
	public int count;
	/** seq of the ErrorSnapPack1 sent for it, 0 if none. */
	public long snap_seq;

	public void write(DataOutputX out) {
		out.writeLong(error).writeInt(service).writeInt(hash).writeByte(type).writeDecimal(count).writeDecimal(snap_seq);
	}

	public ErrorRec read(DataInputX in) {
		error = in.readLong();
		service = in.readInt();
		hash = in.readInt();
		type = in.readByte();
		count = (int) in.readDecimal();
		snap_seq = in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
