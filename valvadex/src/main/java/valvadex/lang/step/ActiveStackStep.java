package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Marks where a stack sample (the ActiveStackPack1 with the same seq) was taken. */
public class ActiveStackStep extends Step {
	public long seq;
	public boolean hasCallstack;

	ActiveStackStep() {
	}

	public ActiveStackStep(long seq) {
		this.seq = seq;
	}

	public byte getStepType() {
		return ACTIVE_STACK;
	}

	public int getElapsed() {
		return 0;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(seq).writeBoolean(hasCallstack);
	}

	public Step read(DataInputX in) {
		super.read(in);
		seq = in.readLong();
		hasCallstack = in.readBoolean();
		return this;
	}
}
