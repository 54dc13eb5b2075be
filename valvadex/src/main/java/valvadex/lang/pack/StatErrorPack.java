/*
 * Binds StatRecordsPack to ErrorRec: newRecord supplies empty records for read, and setRecords
 * keeps the caller's list object itself.
 */
package valvadex.lang.pack;

import java.util.List;

/** Error counts of one interval. */
public class StatErrorPack extends StatRecordsPack<ErrorRec> {
	public short getPackType() {
		return PackEnum.STAT_ERROR;
	}

	public StatErrorPack setRecords(List<ErrorRec> records) {
		this.records = records;
		return this;
	}

	protected ErrorRec newRecord() {
		return new ErrorRec();
	}
}
