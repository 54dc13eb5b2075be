package valvadex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtil {
	// the folder of the jar, or the classes folder itself
	public static String getJarLocation(Class<?> c) {
		File f = getFile(c);
		if (f == null)
			return null;
		return (f.isDirectory() ? f : f.getParentFile()).getAbsolutePath();
	}

	public static String getJarFileName(Class<?> c) {
		File f = getFile(c);
		return f == null || f.isDirectory() ? null : f.getAbsolutePath();
	}

	public static String getJarVersion(File file) {
		try (JarFile jar = new JarFile(file)) {
			Manifest m = jar.getManifest();
			if (m == null)
				return null;
			Attributes a = m.getMainAttributes();
			String[] keys = { "Implementation-Version", "Bundle-Version", "Specification-Version" };
			for (String k : keys) {
				String v = a.getValue(k);
				if (v != null)
					return v;
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static File getFile(Class<?> c) {
		try {
			String name = c.getName().replace('.', '/') + ".class";
			CodeSource cs = c.getProtectionDomain().getCodeSource();
			URL url = cs == null ? null : cs.getLocation();
			// classes from the boot class path have no CodeSource: use the URL of the .class
			if (url == null)
				url = c.getResource("/" + name);
			if (url == null)
				return null;
			String s = url.toString();
			if (s.startsWith("jar:"))
				s = s.substring(4, s.indexOf("!/"));
			else if (s.endsWith(name))
				s = s.substring(0, s.length() - name.length());
			return new File(new URI(s));
		} catch (Exception e) {
			return null;
		}
	}
}
