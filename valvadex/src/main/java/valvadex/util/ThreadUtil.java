/*
 * Thread helpers that return quietly when interrupted, plus a naming rule for this program's
 * threads.
 */
package valvadex.util;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static String getName(Thread t) {
		// A thread of class Worker is named "ValvaDex-Worker".
		return "ValvaDex-" + t.getClass().getSimpleName();
	}

	// the caller holds o's monitor
	public static void wait(Object o) {
		try {
			o.wait();
		} catch (InterruptedException e) {
		}
	}
}
