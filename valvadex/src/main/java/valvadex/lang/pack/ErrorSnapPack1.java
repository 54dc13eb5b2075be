/*
 * Moves one error snapshot over the stream. write emits the AbstractPack part, then seq, service,
 * hash, error and type as fixed-width values, the step bytes as a blob and the stack as text. read
 * takes them back in the same order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** One error with the last steps of its profile (Step.toBytes) and the thrower's stack text. */
public class ErrorSnapPack1 extends AbstractPack {
	public long seq;
	public int service;
	public int hash;
	public long error;
	public byte type;
	public byte[] steps;
	public String stack;

	public short getPackType() {
		return PackEnum.ERROR_SNAP_1;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(seq).writeInt(service).writeInt(hash).writeLong(error).writeByte(type).writeBlob(steps)
				.writeText(stack);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		seq = in.readLong();
		service = in.readInt();
		hash = in.readInt();
		error = in.readLong();
		type = in.readByte();
		steps = in.readBlob();
		stack = in.readText();
		return this;
	}
}
