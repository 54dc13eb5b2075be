/*
 * Serializes one outgoing-call record with no pack part of its own, since StatRecordsPack writes
 * the record count and calls write and read on each record.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Totals of one outgoing HTTP call target in a StatHttpcPack. */
public class HttpcRec implements StatRecordsPack.Rec {
	public int service, url, host, port;
	public int count_total, count_error;
	public int time_sum, time_max;

	public void write(DataOutputX out) {
		// service, url and host are fixed ints, while port and the counts and times go through
		// writeDecimal and come back narrowed to int. read must follow this exact order.
		out.writeInt(service).writeInt(url).writeInt(host).writeDecimal(port);
		out.writeDecimal(count_total).writeDecimal(count_error).writeDecimal(time_sum).writeDecimal(time_max);
	}

	public HttpcRec read(DataInputX in) {
		service = in.readInt();
		url = in.readInt();
		host = in.readInt();
		port = (int) in.readDecimal();
		count_total = (int) in.readDecimal();
		count_error = (int) in.readDecimal();
		time_sum = (int) in.readDecimal();
		time_max = (int) in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
