/*
 * Two public int counts, active and idle, carried together as one result.
 */
package valvadex.agent.plugin;

public class WrDBPoolResult {
	public int active;
	public int idle;
}
