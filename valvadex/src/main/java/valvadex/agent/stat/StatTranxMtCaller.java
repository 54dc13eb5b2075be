/*
 * Counts calls per combination of caller pcode, caller spec, caller URL and this side's URL, each
 * KEY mapping to a TimeCount that callers update through getService. send flattens the table into
 * parallel columns of a StatGeneralPack with id "mt", tags every row with the hash of the
 * configured mtrace_spec, and empties the table; clear only empties it. The TimingSender thread
 * drives both.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.HashUtil;
import valvadex.util.IntList;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;
import valvadex.util.StringUtil;

public class StatTranxMtCaller {

	private static StatTranxMtCaller instance;
	
	/**
	 * Table key whose equality and hash cover all four public fields.
	 */
	public static class KEY{
		public long caller_pcode;
		public int caller_spec;
		public int caller_url;
		public int url;
		private int _hash_;
		/**
		 * The hash is cached once non-zero, so all fields must be set before the key is first
		 * hashed or stored; a computed hash of 0 is simply recomputed on each call.
		 */
		public int hashCode() {
			if(_hash_!=0){
				return _hash_;
			}
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (caller_pcode ^ (caller_pcode >>> 32));
			result = prime * result + caller_spec;
			result = prime * result + caller_url;
			result = prime * result + url;
			_hash_ = result;
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			KEY other = (KEY) obj;
			if (caller_pcode != other.caller_pcode)
				return false;
			if (caller_spec != other.caller_spec)
				return false;
			if (caller_url != other.caller_url)
				return false;
			if (url != other.url)
				return false;
			return true;
		}
		
	}
	
	public synchronized static StatTranxMtCaller getInstance() {
		if (instance == null) {
			instance = new StatTranxMtCaller();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 7000;
	private final LinkedMap<KEY, TimeCount> table = new LinkedMap<KEY, TimeCount>(TABLE_MAX_SIZE + 1, 1.0f) {
		@Override
		protected TimeCount create(KEY key) {
			// No counter is created once the table is full.
			if (isFull()) {
				return null;
			}
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxMtCaller(){
		Configure conf = Configure.getInstance();
		// The configured limit replaces the constant cap, and the observer reapplies it on
		// configuration change.
		table.setMax(conf.stat_mtrace_max_count);
		ConfObserver.add("StastTranxMtCaller", new Runnable() {
			public void run() {
				table.setMax(conf.stat_mtrace_max_count);
			}
		});
	}
	
	public TimeCount getService(KEY key) {
		return table.intern(key);
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			Configure conf = Configure.getInstance();
			// Stays 0 when mtrace_spec is empty, in which case every row's spec column is 0.
			int mtrace_spec_hash=0;
			if(StringUtil.isNotEmpty(conf.mtrace_spec)){
				// Hashed once per send and reused for every row below; the text is recorded
				// alongside the hash in DataTextAgent.MTRACE_SPEC.
				mtrace_spec_hash = HashUtil.hash(conf.mtrace_spec);
				DataTextAgent.MTRACE_SPEC.add(mtrace_spec_hash, conf.mtrace_spec);
			}
			LongList caller_pcode = new LongList(table.size());
			IntList caller_spec = new IntList(table.size());
			IntList caller_url = new IntList(table.size());
			
			IntList this_spec = new IntList(table.size());
			IntList url = new IntList(table.size());
			IntList count = new IntList(table.size());
			IntList error = new IntList(table.size());
			LongList time = new LongList(table.size());
			

			java.util.Enumeration<LinkedMap.LinkedEntry<KEY, TimeCount>> en = table.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<KEY, TimeCount> ent = en.nextElement();
				KEY k = ent.getKey();
				TimeCount v = ent.getValue();

				caller_pcode.add(k.caller_pcode);
				caller_spec.add(k.caller_spec);
				caller_url.add(k.caller_url);
				// Every row gets the same spec hash, read from configuration at send time rather
				// than stored in the key.
				this_spec.add(mtrace_spec_hash);
				url.add(k.url);
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			// Emptied after the copy so the next interval starts with new counters.
			table.clear();

			StatGeneralPack out = new StatGeneralPack();
			out.put("caller_pcode", caller_pcode);
			out.put("caller_spec", caller_spec);
			out.put("caller_url", caller_url);
			out.put("spec", this_spec);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);

			out.id = "mt";
			out.time = now;

			DataPackSender.send(out);
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear(){
		table.clear();
	}	
	
	private TimingSender timer = TimingSender.getInstance();
}
