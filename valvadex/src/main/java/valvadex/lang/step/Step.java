package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/**
 * One entry of a transaction profile. index and parent place it in the call tree; start_time is
 * ms since the transaction started. A step marked drop is left out of the bytes, and drop itself is
 * not sent.
 */
public abstract class Step {
	static final byte MESSAGE = 1, SQL = 2, HTTPC = 3, SOCKET = 4, ACTIVE_STACK = 5;

	public int index;
	public int parent;
	public boolean drop;
	public int start_time;

	public abstract byte getStepType();

	public abstract int getElapsed();

	public void write(DataOutputX out) {
		out.writeDecimal(index).writeDecimal(parent).writeDecimal(start_time);
	}

	public Step read(DataInputX in) {
		index = (int) in.readDecimal();
		parent = (int) in.readDecimal();
		start_time = (int) in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}

	/** Null entries are skipped. */
	public static byte[] toBytes(Step[] steps) {
		int n = 0;
		for (Step s : steps)
			n += s == null || s.drop ? 0 : 1;
		DataOutputX out = new DataOutputX().writeDecimal(n);
		for (Step s : steps) {
			if (s != null && s.drop == false) {
				out.writeByte(s.getStepType());
				s.write(out);
			}
		}
		return out.toByteArray();
	}

	/** Empty or null bytes give no steps. */
	public static Step[] toObjects(byte[] b) {
		if (b == null || b.length == 0)
			return new Step[0];
		DataInputX in = new DataInputX(b);
		Step[] steps = new Step[(int) in.readDecimal()];
		for (int i = 0; i < steps.length; i++)
			steps[i] = create(in.readByte()).read(in);
		return steps;
	}

	private static Step create(byte type) {
		switch (type) {
		case MESSAGE:
			return new MessageStep();
		case SQL:
			return new SqlStepX();
		case HTTPC:
			return new HttpcStepX();
		case SOCKET:
			return new SocketStep();
		case ACTIVE_STACK:
			return new ActiveStackStep();
		}
		throw new IllegalStateException("unknown step type " + type);
	}
}
