package valvadex.agent.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvadex.agent.Logger;

/**
 * Runs the command of an *_action setting in the background with the event's figure appended as
 * the last argument. Its output is discarded.
 */
public class PluginActionScript {

	public static void process(String action, String value) {
		try {
			List<String> cmd = new ArrayList<String>(Arrays.asList(action.trim().split("\\s+")));
			cmd.add(value);
			File sink = new File(File.separatorChar == '\\' ? "NUL" : "/dev/null");
			new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(sink).start();
		} catch (Throwable t) {
			Logger.println("A915", 10, "action " + action, t);
		}
	}
}
