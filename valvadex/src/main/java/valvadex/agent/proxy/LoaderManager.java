package valvadex.agent.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * Loads the extra parts (httpc, play2, sql), which the agent jar carries as jar
 * resources, in a class loader whose parent is the host's loader, so that they can name the
 * host's classes (JDBC, Play) while the agent's own classes come from the boot loader.
 */
public class LoaderManager {
	private static Map<String, File> files = new HashMap<String, File>();
	private static Map<String, Map<ClassLoader, ClassLoader>> loaders = new HashMap<String, Map<ClassLoader, ClassLoader>>();

	public static synchronized ClassLoader getLoader(String jarName, ClassLoader parent) {
		Map<ClassLoader, ClassLoader> table = loaders.get(jarName);
		if (table == null) {
			table = new WeakHashMap<ClassLoader, ClassLoader>();
			loaders.put(jarName, table);
		}
		ClassLoader loader = table.get(parent);
		if (loader == null) {
			File jar = extract(jarName);
			if (jar == null)
				return null;
			try {
				loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, parent);
				table.put(parent, loader);
			} catch (Exception e) {
				Logger.println("L101", 10, jarName, e);
			}
		}
		return loader;
	}

	private static File extract(String jarName) {
		File file = files.get(jarName);
		if (file != null)
			return file;
		InputStream in = ClassLoader.getSystemResourceAsStream(jarName);
		if (in == null)
			return null;
		FileOutputStream out = null;
		try {
			file = File.createTempFile(jarName.replace(".jar", "-"), ".jar");
			file.deleteOnExit();
			out = new FileOutputStream(file);
			out.write(FileUtil.readAll(in));
			files.put(jarName, file);
			return file;
		} catch (Exception e) {
			Logger.println("L102", 10, jarName, e);
			return null;
		} finally {
			FileUtil.close(in);
			FileUtil.close(out);
		}
	}
}
