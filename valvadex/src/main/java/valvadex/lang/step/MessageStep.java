/*
 * A registered message hash with an optional time and value, sent as a profile step. getElapsed
 * reports time, so a message with no measured duration counts as 0.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A text (hash registered in DataTextAgent.MESSAGE) with an optional elapsed time and value. */
public class MessageStep extends Step {
	public int hash;
	public int time;
	public int value;
	public String desc;

	public byte getStepType() {
		return MESSAGE;
	}

	public int getElapsed() {
		return time;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// desc goes last, as UTF-8 text, and a null desc is written the same as an empty one.
		out.writeInt(hash).writeDecimal(time).writeDecimal(value).writeText(desc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = in.readInt();
		time = (int) in.readDecimal();
		value = (int) in.readDecimal();
		desc = in.readText();
		return this;
	}
}
