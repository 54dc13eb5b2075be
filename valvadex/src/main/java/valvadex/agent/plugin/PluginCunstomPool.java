package valvadex.agent.plugin;

/**
 * Calls the user's CustomPool.process(String, Object, WrDBPoolResult), which reads the pool
 * object and fills in the counts.
 */
public class PluginCunstomPool {
	private static final Class<?>[] TYPES = { String.class, Object.class, WrDBPoolResult.class };

	public static void process(String poolId, Object pool, WrDBPoolResult result) {
		PluginLoader.call("CustomPool", TYPES, poolId, pool, result);
	}
}
