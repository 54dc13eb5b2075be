/*
 * Prints to standard output a blank line, an ASCII-art banner whose last row ends with the agent's
 * full version, and another blank line.
 */
package valvadex.agent.logo;

import valvadex.Version;

public class Logo {

	public static void print() {
		System.out.println();
		System.out.println(" __   __    _           ___");
		System.out.println(" \\ \\ / /_ _| |_ ____ _ |   \\ _____ __");
		System.out.println("  \\ V / _` | \\ V / _` || |) / -_) \\ /");
		System.out.println("   \\_/\\__,_|_|\\_/\\__,_||___/\\___/_\\_\\  version " + Version.getAgentFullVersion());
		System.out.println();
	}
}
