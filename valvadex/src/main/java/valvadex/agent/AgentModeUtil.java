package valvadex.agent;

import java.io.InputStream;
import java.util.jar.Manifest;

import valvadex.util.FileUtil;

public class AgentModeUtil {
	private static String agent_mode = null;

	public static String getMode() {
		if (agent_mode != null)
			return agent_mode;

		// Uses the manifest visible to the context class loader. Any failure yields an empty mode,
		// and the result is cached for later calls. The lookup is inside the try: the thread that
		// runs agentmain has no context class loader.
		InputStream manifestStream = null;
		try {
			manifestStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("META-INF/MANIFEST.MF");
			Manifest manifest = new Manifest(manifestStream);
			String m = manifest.getMainAttributes().getValue("Agent-Mode");
			agent_mode = m == null ? "" : m;
		} catch (Throwable ex) {
			agent_mode = "";
		} finally {
			FileUtil.close(manifestStream);
		}
		return agent_mode;
	}

	public static boolean isBsmMode() {
		return "bsm".equalsIgnoreCase(getMode());
	}
}
