/*
 * A socket profile step, written after the Step header in the field order read expects. The
 * address bytes go as a length-prefixed blob, so an address of any length fits.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class SocketStep extends Step {
	public int elapsed;
	public byte[] ipaddr;
	public int port;
	public long error;

	public byte getStepType() {
		return SOCKET;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(elapsed).writeBlob(ipaddr).writeDecimal(port).writeLong(error);
	}

	public Step read(DataInputX in) {
		super.read(in);
		elapsed = (int) in.readDecimal();
		ipaddr = in.readBlob();
		port = (int) in.readDecimal();
		error = in.readLong();
		return this;
	}
}
