/*
 * Event counter pack that names two counters by hashed key and hands each key, with its text
 * label, to a caller-supplied handler.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.lang.H3;
import valvadex.lang.pack.PackEnum;
import valvadex.util.HashUtil;

public class CwEventPack extends AbstractCwCounterPack {
	public static final int fatal_count = HashUtil.hash("fatal count");
	public static final int warning_count = HashUtil.hash("warning count");

	@Override
	public short getPackType() {
		return PackEnum.CW_EVENT;
	}

	/**
	 * Calls process for the fatal count and then the warning count, passing null as the third
	 * argument; an exception from either call ends the sequence silently.
	 */
	public static synchronized void send(H3<Integer, String, String> handler) {
		try {
			handler.process(fatal_count, "fatal count", null);
			handler.process(warning_count, "warning count", null);
		} catch (Exception e) {
		}
	}
}
