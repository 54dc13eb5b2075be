package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runnables that reapply settings after each reload of the configuration, one per name. */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	/** Replaces any runnable added earlier under the same name. */
	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		Runnable[] all;
		synchronized (ConfObserver.class) {
			all = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : all) {
			// one failing observer must not keep the others from seeing the new settings
			try {
				r.run();
			} catch (Throwable t) {
			}
		}
	}
}
