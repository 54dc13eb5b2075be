package valvadex.agent.conf;

import valvadex.util.ThreadUtil;

public class ConfThread {

	/**
	 * Gives an agent thread that still has a default "Thread-N" name the agent's thread name, so
	 * every agent thread carries the common prefix.
	 */
	public static void valvadex(Thread t) {
		if (t.getName().startsWith("Thread-")) {
			t.setName(ThreadUtil.getName(t));
		}
	}
}
