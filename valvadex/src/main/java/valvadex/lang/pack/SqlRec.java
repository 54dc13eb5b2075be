/*
 * Serializes one SQL record with no pack part of its own. StatRecordsPack writes the count and
 * then calls write on each record, and read must mirror write field for field, narrowing most
 * decimals to int.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Totals of one SQL text on one connection URL in a StatSqlPack. */
public class SqlRec implements StatRecordsPack.Rec {
	public int dbc, sql;
	public int service;
	public int count_total, count_error;
	/**
	 * With time_sum, time_std gives the spread. Times 10 and 30 give time_sum 40 and time_std 100
	 * + 900 = 1000, so the mean is 20 and the variance is 1000 / 2 - 20 * 20 = 100.
	 */
	public int time_sum, time_min, time_max;
	/** Sum of the squared times. */
	public long time_std;
	public int fetch_count, fetch_time, update_count;

	public void setDbcSql(int dbc, int sql) {
		this.dbc = dbc;
		this.sql = sql;
	}

	public void write(DataOutputX out) {
		out.writeInt(dbc).writeInt(sql).writeInt(service).writeDecimal(count_total).writeDecimal(count_error);
		out.writeDecimal(time_sum).writeDecimal(time_min).writeDecimal(time_max).writeDecimal(time_std);
		out.writeDecimal(fetch_count).writeDecimal(fetch_time).writeDecimal(update_count);
	}

	public SqlRec read(DataInputX in) {
		dbc = in.readInt();
		sql = in.readInt();
		service = in.readInt();
		count_total = (int) in.readDecimal();
		count_error = (int) in.readDecimal();
		time_sum = (int) in.readDecimal();
		time_min = (int) in.readDecimal();
		time_max = (int) in.readDecimal();
		time_std = in.readDecimal();
		fetch_count = (int) in.readDecimal();
		fetch_time = (int) in.readDecimal();
		update_count = (int) in.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
