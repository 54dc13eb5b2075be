/*
 * One SQL execution as a profile step, written after the Step header, and read mirrors write field
 * by field. Times and counts use the variable-length decimal form, while the two hashes and error
 * are fixed width.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class SqlStepX extends Step {
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	/** Hash of the SQL text. */
	public int hash;
	/** Hash of the connection URL. */
	public int dbc;
	public long error;
	/** 0 statement, 1 prepared, 2 callable. */
	public byte xtype;
	/** Bound parameters as text. */
	public byte[] p1;
	public byte[] p2;
	/** Rows updated, -1 when unknown. */
	public int updated = -1;
	public int fetch;
	public int fetch_time;

	public byte getStepType() {
		return SQL;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// An unknown updated of -1 fits in a byte, so it takes two bytes: length 1, then 0xFF. A
		// null p1 or p2 is written as a zero-length blob.
		out.writeDecimal(elapsed).writeDecimal(start_cpu).writeDecimal(start_mem).writeInt(hash).writeInt(dbc)
				.writeLong(error).writeByte(xtype).writeBlob(p1).writeBlob(p2).writeDecimal(updated)
				.writeDecimal(fetch).writeDecimal(fetch_time);
	}

	public Step read(DataInputX in) {
		super.read(in);
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		hash = in.readInt();
		dbc = in.readInt();
		error = in.readLong();
		xtype = in.readByte();
		p1 = in.readBlob();
		p2 = in.readBlob();
		// Casting back to int loses nothing here, because write stored an int value in this slot.
		updated = (int) in.readDecimal();
		fetch = (int) in.readDecimal();
		fetch_time = (int) in.readDecimal();
		return this;
	}
}
