package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-SQL statistics of one interval. */
public class StatSqlPack extends AbstractPack {
	public List<SqlRec> records = new ArrayList<SqlRec>();

	public short getPackType() {
		return PackEnum.STAT_SQL;
	}

	public StatSqlPack setRecords(List<SqlRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (SqlRec r : records)
			r.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = new ArrayList<SqlRec>();
		for (long n = in.readDecimal(); n > 0; n--)
			records.add(new SqlRec().read(in));
		return this;
	}
}
