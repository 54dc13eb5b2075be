package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;

/**
 * Calls the user's ExtraCounter.process(CounterPack1), which adds figures to the pack's custom map.
 */
public class PluginExtraCounter {
	private static final Class<?>[] TYPES = { CounterPack1.class };

	public static void process(CounterPack1 p) {
		PluginLoader.call("ExtraCounter", TYPES, p);
	}
}
