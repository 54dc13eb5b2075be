/*
 * Binds StatRecordsPack to SqlRec: newRecord supplies empty records for read, and setRecords keeps
 * the caller's list object itself.
 */
package valvadex.lang.pack;

import java.util.List;

/** Per-SQL statistics of one interval. */
public class StatSqlPack extends StatRecordsPack<SqlRec> {
	public short getPackType() {
		return PackEnum.STAT_SQL;
	}

	public StatSqlPack setRecords(List<SqlRec> records) {
		this.records = records;
		return this;
	}

	protected SqlRec newRecord() {
		return new SqlRec();
	}
}
