/*
 * Keeps one TransactionRec per URL hash in a size-capped table. Callers fetch the record through
 * getService and update it. The TimingSender thread calls send to ship all records as one
 * StatTransactionPack and empty the table, or calls clear to drop them.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

public class StatTranx {

	private static StatTranx instance;

	public synchronized static StatTranx getInstance() {
		if (instance == null) {
			instance = new StatTranx();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected TransactionRec create(int hash) {
			// No new record is made once the table holds its configured maximum.
			if (isFull()) {
				return null;
			}

			TransactionRec rec = new TransactionRec();
			rec.setUrlHash(hash);
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranx(){
		Configure conf = Configure.getInstance();
		// The configured limit replaces the constant cap, and the observer reapplies it whenever
		// configuration changes.
		table.setMax(conf.stat_tx_max_count);
		ConfObserver.add("StatTranx", new Runnable() {
			public void run() {
				table.setMax(conf.stat_tx_max_count);
			}
		});	
	}
		
	public TransactionRec getService(int key) {
		return table.intern(key);
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<TransactionRec> out = new ArrayList<TransactionRec>(table.size()+10);

			java.util.Enumeration<TransactionRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}

			// Emptied before sending; if sending throws, this interval's records are gone and the
			// error is only logged.
			table.clear();

			StatTransactionPack p = new StatTransactionPack().setRecords(out);
			p.time = now;

			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear(){
		table.clear();
	}	
	/**
	 * Initializing this field starts the TimingSender thread the first time any instance is built.
	 */
	private TimingSender timer = TimingSender.getInstance();
}
