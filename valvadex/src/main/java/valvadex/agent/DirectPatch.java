package valvadex.agent;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the bytecode of the classes named in hook_direct_patch_classes with the user's files
 * <valvadex.home>/patch/<internal/name>.class. The files are read once, before the transformer is
 * added.
 */
public class DirectPatch {
	private static Map<String, byte[]> patches = new HashMap<String, byte[]>();

	public static void prepare() {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		File dir = new File(System.getProperty("valvadex.home", "."), "patch");
		for (String s : Configure.getInstance().hook_direct_patch_classes.split(",")) {
			String name = s.trim().replace('.', '/');
			if (name.length() == 0)
				continue;
			File f = new File(dir, name + ".class");
			try {
				m.put(name, Files.readAllBytes(f.toPath()));
			} catch (Throwable t) {
				Logger.println("A901", 0, "direct patch: can't read " + f, t);
			}
		}
		patches = m;
	}

	public static void log() {
		for (String name : patches.keySet()) {
			Logger.info("A902", "direct patch: " + name);
		}
	}

	public static byte[] patch(String className, byte[] bytes) {
		byte[] b = patches.get(className);
		return b == null ? bytes : b;
	}
}
