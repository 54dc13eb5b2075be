/*
 * Records one outgoing HTTP call as a profile step, written after the common Step header. read
 * must take the fields in exactly the order write emits them. Small counters use the
 * length-prefixed decimal form, while url, host, error and callee are fixed width.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** An outgoing HTTP call; url and host are text hashes, callee the txid sent to the callee. */
public class HttpcStepX extends Step {
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public int url;
	public int host;
	public int port;
	public int status;
	public long error;
	public long callee;

	public byte getStepType() {
		return HTTPC;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// A status of 0 costs one byte, but 404 needs three: a length byte of 2 and then a short.
		out.writeDecimal(elapsed).writeDecimal(start_cpu).writeDecimal(start_mem).writeInt(url).writeInt(host)
				.writeDecimal(port).writeDecimal(status).writeLong(error).writeLong(callee);
	}

	public Step read(DataInputX in) {
		super.read(in);
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		url = in.readInt();
		host = in.readInt();
		port = (int) in.readDecimal();
		status = (int) in.readDecimal();
		error = in.readLong();
		callee = in.readLong();
		return this;
	}
}
