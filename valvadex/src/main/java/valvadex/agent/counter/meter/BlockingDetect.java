/*
 * Keeps a bounded, insertion-ordered table of url, start time and elapsed entries keyed by an int
 * hash. Entries arrive through add, are persisted by save at most hourly, are restored once by
 * load, and are queried by getList. A config observer registered in the constructor resizes the
 * table to blocking_detect_count and clears it when the feature is turned off.
 */
package valvadex.agent.counter.meter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Keeps recent blocking entries keyed by hash in a bounded table. The table is saved to and loaded
 * from a file under valvadex.home (default ".").
 */
public class BlockingDetect {
	/**
	 * Created eagerly when the class initializes; getInstance just returns it.
	 */
	private static BlockingDetect instance = new BlockingDetect();

	public final static BlockingDetect getInstance() {
		return instance;
	}

	public static class ITEM {
		public String url;
		public long starttime;
		public int elapsed;

		public ITEM(String url, long starttime, int elapsed) {
			this.url = url;
			this.starttime = starttime;
			this.elapsed = elapsed;
		}
	}

	private Configure conf = Configure.getInstance();

	public BlockingDetect() {
		ConfObserver.add("BlockingDetect", new Runnable() {
			public void run() {
				table.setMax(conf.blocking_detect_count);
				if (conf.blocking_detect_enabled == false) {
					table.clear();
				}
			}
		});
	}

	/**
	 * Field initializers run before the constructor body, so table exists before the observer is
	 * registered. conf is declared earlier, so it is already set when setMax reads
	 * blocking_detect_count.
	 */
	public IntKeyLinkedMap<ITEM> table = new IntKeyLinkedMap<ITEM>().setMax(conf.blocking_detect_count);

	public void add(int hash, String url, long starttime, int elapsed) {
		// putLast appends the entry at the tail, so iteration order runs from oldest to newest.
		table.putLast(hash, new ITEM(url, starttime, elapsed));
	}

	/**
	 * Starting at construction time means the first write happens no sooner than an hour after
	 * startup.
	 */
	long last_save_time = System.currentTimeMillis();
	int saved_size = 0;

	public void save() {
		if (conf.blocking_detect_enabled == false)
			return;

		long now = System.currentTimeMillis();
		// save at most once an hour
		if (now < last_save_time + 3600000L)
			return;
		last_save_time = now;
		BufferedOutputStream out = null;
		try {
			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, conf.blocking_detect_file);
			// Nothing is written when the table is empty or its size equals the size last saved,
			// yet the hourly slot is still used up. For example, 50 entries saved and still 50 an
			// hour later means no write until the next hour.
			if (table.size() == 0 || saved_size == table.size())
				return;
			out = new BufferedOutputStream(new FileOutputStream(blockingFile));
			DataOutputX dout = new DataOutputX(out);
			Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
			while (en.hasMoreElements()) {
				IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
				ITEM m = ent.getValue();
				// Record layout: true flag, int hash, text url, long starttime, int elapsed. A final
				// false marks the end, and load reads the fields in the same order.
				dout.writeBoolean(true).writeInt(ent.getKey()).writeText(m.url).writeLong(m.starttime)
						.writeInt(m.elapsed);

			}
			dout.writeBoolean(false);
			// A full table would stay at its maximum size, so saved_size would always match and
			// block every later save. Dropping the oldest entry makes the size differ again once a
			// new entry arrives.
			if (table.size() == conf.blocking_detect_count)
				table.removeFirst();
			saved_size = table.size();
		} catch (Exception e) {
			Logger.println("B01", 10, e);
		} finally {
			FileUtil.close(out);
		}
	}

	private boolean loaded = false;

	public void load() {
		if (loaded)
			return;
		// The flag is set before reading, so a failed or partial load is never retried.
		loaded = true;
		BufferedInputStream in = null;

		try {
			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, conf.blocking_detect_file);
			if (blockingFile.exists() == false || blockingFile.length() == 0)
				return;

			in = new BufferedInputStream(new FileInputStream(blockingFile));
			DataInputX din = new DataInputX(in);
			// Reads records until the false end flag; a file cut short ends in an exception that
			// is logged.
			while (din.readBoolean()) {
				int hash = din.readInt();
				String url = din.readText();
				long starttime = din.readLong();
				int elapsed = din.readInt();
				table.put(hash, new ITEM(url, starttime, elapsed));
			}
		} catch (Exception e) {
			Logger.println("B01", 10, e);
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * Lists entries whose url contains filter; a null or empty filter lists all. stime holds each
	 * entry's starttime.
	 */
	public MapValue getList(String filter) {
		MapValue mv = new MapValue();
		ListValue hashLv = mv.newList("hash");
		ListValue urlLv = mv.newList("url");
		ListValue startTimeLv = mv.newList("stime");
		ListValue elapsedLv = mv.newList("elapsed");
		// With no filter, every entry is listed in table order.
		boolean hasFilter = StringUtil.isNotEmpty(filter);
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
			ITEM m = ent.getValue();
			if (hasFilter && m.url.indexOf(filter) < 0)
				continue;
			hashLv.add(ent.getKey());
			urlLv.add(m.url);
			startTimeLv.add(m.starttime);
			elapsedLv.add(m.elapsed);
		}
		return mv;
	}
	
}
