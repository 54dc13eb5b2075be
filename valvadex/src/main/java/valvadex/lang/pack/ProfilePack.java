/*
 * Sends one transaction with its encoded steps. write puts the AbstractPack part, then the
 * TxRecord's own fields, then the step bytes as a blob, and read rebuilds them in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/** One transaction and its steps; the reader gets the steps back with Step.toObjects(steps). */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction = new TxRecord();
	public byte[] steps;

	public short getPackType() {
		return PackEnum.PROFILE;
	}

	public void setProfile(Step[] s) {
		steps = Step.toBytes(s);
	}

	public void write(DataOutputX out) {
		super.write(out);
		transaction.write(out);
		out.writeBlob(steps);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// read builds a fresh TxRecord instead of filling the existing one.
		transaction = new TxRecord().read(in);
		steps = in.readBlob();
		return this;
	}
}
