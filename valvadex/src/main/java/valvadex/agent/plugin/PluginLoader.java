package valvadex.agent.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

/**
 * Loads the user's plugin classes from <valvadex.home>/plugin (and its jars with
 * plugin_access_jarfiles) and calls their process method. The folder is checked for changes at
 * most every plugin_reload_interval ms; a change makes a new class loader. A missing plugin is a
 * no-op.
 */
class PluginLoader {
	private static URLClassLoader loader;
	private static long lastCheck;
	private static long signature = -1;
	// class name -> { instance (null for a static method), Method }, or null when missing
	private static Map<String, Object[]> plugins = new HashMap<String, Object[]>();

	static void call(String name, Class<?>[] types, Object... args) {
		Object[] p = find(name, types);
		if (p == null)
			return;
		try {
			((Method) p[1]).invoke(p[0], args);
		} catch (Throwable t) {
			Logger.println("A912", 10, "plugin " + name, t);
		}
	}

	private static synchronized Object[] find(String name, Class<?>[] types) {
		Configure conf = Configure.getInstance();
		long now = System.currentTimeMillis();
		if (now >= lastCheck + conf.plugin_reload_interval) {
			lastCheck = now;
			File dir = new File(System.getProperty("valvadex.home", "."), "plugin");
			long sig = signature(dir);
			if (sig != signature) {
				signature = sig;
				reload(dir, conf.plugin_access_jarfiles);
			}
		}
		if (!plugins.containsKey(name)) {
			Object[] p = null;
			try {
				Class<?> c = Class.forName(name, true, loader);
				Method m = c.getMethod("process", types);
				p = new Object[] { Modifier.isStatic(m.getModifiers()) ? null : c.newInstance(), m };
			} catch (ClassNotFoundException e) {
			} catch (Throwable t) {
				Logger.println("A913", 10, "plugin " + name, t);
			}
			plugins.put(name, p);
		}
		return plugins.get(name);
	}

	private static void reload(File dir, boolean jars) {
		try {
			List<URL> urls = new ArrayList<URL>();
			urls.add(dir.toURI().toURL());
			File[] files = dir.listFiles();
			for (int i = 0; jars && files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".jar"))
					urls.add(files[i].toURI().toURL());
			}
			if (loader != null)
				loader.close();
			loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), ClassLoader.getSystemClassLoader());
			plugins.clear();
		} catch (Throwable t) {
			Logger.println("A914", 10, t);
		}
	}

	private static long signature(File f) {
		long sig = f.getName().hashCode() + f.lastModified() * 31 + f.length();
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			sig = sig * 31 + signature(files[i]);
		}
		return sig;
	}
}
