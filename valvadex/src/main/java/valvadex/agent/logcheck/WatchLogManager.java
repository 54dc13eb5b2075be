/*
 * Builds WatchLog entries from "watchlog.<id>.*" properties and runs them on a daemon thread. run
 * loads the list once, then registers an observer that rebuilds it on each configuration change.
 * The rebuild passes reset=true only when the global watchlog_enabled flag flipped. While enabled,
 * the loop sleeps watchlog_check_interval and then processes every active entry. table is read by
 * the loop and rebuilt by the observer callback.
 */
package valvadex.agent.logcheck;

import java.io.File;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class WatchLogManager extends Thread {
	private static valvadex.agent.logcheck.WatchLogManager instance;

	/**
	 * Lazily creates, marks as daemon and starts the single thread; synchronized so it starts only
	 * once.
	 */
	public static final synchronized valvadex.agent.logcheck.WatchLogManager getInstance() {
		if (instance == null) {
			instance = new valvadex.agent.logcheck.WatchLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();
	public boolean watchEnabled = false;

	public void run() {
		resetDogList(true);

		watchEnabled = conf.watchlog_enabled;
		ConfObserver.add("whataDog", new Runnable() {
			public void run() {
				// The comparison runs before watchEnabled is updated, so a false-to-true flip
				// gives reset=true and each watch restarts at the end of its file.
				resetDogList(conf.watchlog_enabled != watchEnabled);
				watchEnabled = conf.watchlog_enabled;
			}
		});
		while (true) {
			if (watchEnabled == false) {
				ThreadUtil.sleep(5000);
				continue;
			}
			ThreadUtil.sleep(conf.watchlog_check_interval);
			process();
		}
	}

	private StringKeyLinkedMap<WatchLog> table = new StringKeyLinkedMap<WatchLog>() {
		protected WatchLog create(String key) {
			return new WatchLog(key);
		};
	};

	private void process() {
		Enumeration<WatchLog> en;
		en = table.values();

		while (en.hasMoreElements()) {
			WatchLog dog = en.nextElement();
			try {
				if (dog.isActive()) {
					dog.process();
				}
			} catch (Throwable e) {
				// A failing watch is stopped while the others continue; a later rebuild with its
				// enabled key true activates it again.
				dog.stop();
				Logger.println("WDOG", 10, e);
			}
		}
	}

	private void resetDogList(boolean reset) {
		StringLinkedSet ids = new StringLinkedSet();

		Enumeration<String> en = (Enumeration<String>) conf.property.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			// Ids come only from keys ending in ".enabled", e.g. "watchlog.err.enabled" gives
			// "err", so a watch without that key is never built.
			if (key.startsWith("watchlog.")) {
				if (key.endsWith(".enabled")) {
					String id = key.substring("watchlog.".length(), key.length() - ".enabled".length());
					ids.put(id);
				}
			}
		}

		// Sorting the ids makes entries get configured in a stable order.
		String[] idlist = SortUtil.sort(ids.elements(), ids.size());

		for (int i = 0; i < idlist.length; i++) {
			String id = idlist[i];
			boolean enabled = conf.getBoolean("watchlog." + id + ".enabled", false);
			String file = conf.getValue("watchlog." + id + ".file");
			String[] words = conf.getStringSet("watchlog." + id + ".words", "", ",").getArray();
			String message = conf.getValue("watchlog." + id + ".message");
			int silent = conf.getInt("watchlog." + id + ".silent", 10000);
			int check_interval = conf.getInt("watchlog." + id + ".check_interval", 1000);

			// An entry needs both a file and at least one word; otherwise its id is dropped so the
			// loop below removes it.
			if (StringUtil.isNotEmpty(file) && words.length > 0) {
				WatchLog dog = table.intern(id);
				dog.config(id, new File(file));
				dog.words = words;
				dog.message = message;
				// Values are clamped upward, e.g. silent 200 becomes 1000 ms.
				dog.silent_time = Math.max(silent, 1000);
				dog.check_interval = Math.max(check_interval, 1000);

				if (reset) {
					dog.reset();
				}

				if (enabled) {
					dog.activate();
				} else {
					dog.stop();
				}

			} else {
				ids.remove(id);
			}
		}

		// Removes watches whose ids are no longer configured or valid.
		StringEnumer en1 = this.table.keys();
		while (en1.hasMoreElements()) {
			String id = en1.nextString();
			if (ids.contains(id) == false) {
				table.remove(id);
			}
		}

	}
}
