/*
 * Serializes one service's totals inside a StatTransactionPack, with no pack part of its own. hash
 * goes as a fixed int, each count, time and sum through writeDecimal, and profiled as a boolean
 * last. read mirrors that order, narrowing the int fields with (int) and keeping malloc_sum and
 * cpu_sum as long.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Totals of one service (URL hash) in a StatTransactionPack. */
public class TransactionRec implements StatRecordsPack.Rec {
	public int hash;
	public int count, error;
	public int time_sum, time_max;
	public int sql_count, sql_time, sql_fetch, sql_fetch_time;
	public int httpc_count, httpc_time;
	public long malloc_sum, cpu_sum;
	/** Set once a profile of this service was sent (throttling); kept on the wire for the printout. */
	public boolean profiled;

	public void setUrlHash(int hash) {
		this.hash = hash;
	}

	public void write(DataOutputX out) {
		out.writeInt(hash).writeDecimal(count).writeDecimal(error).writeDecimal(time_sum).writeDecimal(time_max);
		out.writeDecimal(sql_count).writeDecimal(sql_time).writeDecimal(sql_fetch).writeDecimal(sql_fetch_time);
		out.writeDecimal(httpc_count).writeDecimal(httpc_time).writeDecimal(malloc_sum).writeDecimal(cpu_sum)
				.writeBoolean(profiled);
	}

	/**
	 * Any field added to write must be read at the same place here, or every later field is
	 * misread.
	 */
	public TransactionRec read(DataInputX in) {
		hash = in.readInt();
		count = (int) in.readDecimal();
		error = (int) in.readDecimal();
		time_sum = (int) in.readDecimal();
		time_max = (int) in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_time = (int) in.readDecimal();
		sql_fetch = (int) in.readDecimal();
		sql_fetch_time = (int) in.readDecimal();
		httpc_count = (int) in.readDecimal();
		httpc_time = (int) in.readDecimal();
		malloc_sum = in.readDecimal();
		cpu_sum = in.readDecimal();
		profiled = in.readBoolean();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
