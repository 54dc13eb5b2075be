/*
 * Shares one wire layout across all record-based statistics packs. write puts the AbstractPack
 * part, the record count and then each record, and read rebuilds the list with newRecord from each
 * subclass.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A statistics pack of one interval: one record per key of the agent's table. */
public abstract class StatRecordsPack<R extends StatRecordsPack.Rec> extends AbstractPack {
	public interface Rec {
		void write(DataOutputX out);

		Rec read(DataInputX in);
	}

	public List<R> records = new ArrayList<R>();

	protected abstract R newRecord();

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (R r : records)
			r.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = new ArrayList<R>();
		// A count of zero or less leaves an empty list, and the old list is always replaced rather
		// than added to.
		for (long n = in.readDecimal(); n > 0; n--) {
			R r = newRecord();
			r.read(in);
			records.add(r);
		}
		return this;
	}
}
