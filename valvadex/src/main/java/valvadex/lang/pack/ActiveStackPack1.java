/*
 * Moves one stack sample of a running transaction over the stream. write puts the AbstractPack
 * part first and then the fields, and read takes them back in the same order. A new field must be
 * added at the same spot in both methods.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A sampled call stack of a running transaction, as hashes of the frames (top first). */
public class ActiveStackPack1 extends AbstractPack {
	public long seq;
	public long profile_seq;
	public int service;
	public int elapsed;
	public int[] callstack;
	public int callstack_hash;

	public short getPackType() {
		return PackEnum.ACTIVE_STACK_1;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(seq).writeLong(profile_seq).writeInt(service).writeDecimal(elapsed);
		writeInts(out, callstack);
		out.writeInt(callstack_hash);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		seq = in.readLong();
		profile_seq = in.readLong();
		service = in.readInt();
		elapsed = (int) in.readDecimal();
		callstack = readInts(in);
		callstack_hash = in.readInt();
		return this;
	}
}
