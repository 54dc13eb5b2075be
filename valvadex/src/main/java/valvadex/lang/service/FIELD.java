package valvadex.lang.service;

import valvadex.lang.pack.AbstractPack;

/** An extra (id, text) pair a trace attaches to its transaction. */
public class FIELD {
	public byte id;
	public String value;

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
