package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-service transaction statistics of one interval. */
public class StatTransactionPack extends AbstractPack {
	public List<TransactionRec> records = new ArrayList<TransactionRec>();

	public short getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	public StatTransactionPack setRecords(List<TransactionRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (TransactionRec r : records)
			r.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = new ArrayList<TransactionRec>();
		for (long n = in.readDecimal(); n > 0; n--)
			records.add(new TransactionRec().read(in));
		return this;
	}
}
