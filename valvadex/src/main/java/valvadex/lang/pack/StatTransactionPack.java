/*
 * Binds StatRecordsPack to TransactionRec. newRecord supplies empty records for read, and
 * setRecords keeps the caller's list object itself and returns this for chaining.
 */
package valvadex.lang.pack;

import java.util.List;

/** Per-service transaction statistics of one interval. */
public class StatTransactionPack extends StatRecordsPack<TransactionRec> {
	public short getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	public StatTransactionPack setRecords(List<TransactionRec> records) {
		this.records = records;
		return this;
	}

	protected TransactionRec newRecord() {
		return new TransactionRec();
	}
}
