/*
 * Collects per-statement SQL statistics keyed by a connection id and statement id packed into one
 * long. The add methods intern a SqlRec in a size-capped table and update it. The TimingSender
 * thread later calls send to ship every record in one StatSqlPack and empty the table, or calls
 * clear to drop them.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatSqlPack;
import valvadex.util.BitUtil;
import valvadex.util.LongKeyLinkedMap;

public class StatSql {

	private static StatSql instance;
	public synchronized static StatSql getInstance() {
		if (instance == null) {
			instance = new StatSql();
		}
		return instance;
	}
	
	private final int TABLE_MAX_SIZE = 5000;
	/**
	 * Once the table is full, create returns null, so the add methods (which null-check) drop
	 * samples for statements not yet in the table. The key's high half is read as dbc and its low
	 * half as sql.
	 */
	private final LongKeyLinkedMap<SqlRec> table = new LongKeyLinkedMap<SqlRec>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected SqlRec create(long key) {
			if (isFull()) {
				return null;
			}

			int dbc = BitUtil.getHigh(key);
			int sql = BitUtil.getLow(key);

			SqlRec rec = new SqlRec();
			rec.setDbcSql(dbc, sql);
			// Starting at Integer.MAX_VALUE lets the first Math.min take the first time seen, e.g.
			// 120 becomes the minimum.
			rec.time_min = Integer.MAX_VALUE;
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatSql(){
		Configure conf = Configure.getInstance();
		// The configured limit replaces the constant cap, and the observer below reapplies it
		// whenever configuration changes.
		table.setMax(conf.stat_sql_max_count);
		ConfObserver.add("StatSql", new Runnable() {
			public void run() {
				table.setMax(conf.stat_sql_max_count);
			}
		});
	}

	protected SqlRec getSql(int dbc, int sql) {
		return table.intern(BitUtil.composite(dbc, sql));
	}

	public void addFetch(int dbc, int sql, int fetch, int fetchTime) {
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.fetch_count += fetch;
			r.fetch_time += fetchTime;
		}
	}

	public void addUpdate(int dbc, int sql, int updated) {
		if(sql==0)
			return;
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.update_count+=updated;
		}		
	}
	
	public void addSqlActive(int dbc, int sql){
		
	}
	
	protected Configure conf = Configure.getInstance();
	
	public void addSqlTime(int service, int dbc, int sql, int time, boolean isErr) { 
		if(sql==0)
			return;
		SqlRec sqlRec = getSql(dbc, sql);
		if (sqlRec != null) {
			sqlRec.count_total++;
			sqlRec.time_sum += time;
			// Accumulates the sum of squares; the long cast keeps a time of 50000 from overflowing
			// int, since 50000 * 50000 = 2,500,000,000.
			sqlRec.time_std += (long) (time) * time;
			sqlRec.time_min = Math.min(sqlRec.time_min, time);
			sqlRec.time_max = Math.max(sqlRec.time_max, time);
			if (isErr) {
				sqlRec.count_error++;
			}
			sqlRec.service = service;
		}
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<SqlRec> out = new ArrayList<SqlRec>(table.size()+10);

			java.util.Enumeration<SqlRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			// Cleared after the copy, so samples arriving later start fresh records for the next
			// interval.
			table.clear();

			StatSqlPack p = new StatSqlPack().setRecords(out);
			p.time = now;

			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A199", 10, e.toString());
		}
	}

	protected void clear(){
		table.clear();
	}
	
	private TimingSender timer = TimingSender.getInstance();
}
