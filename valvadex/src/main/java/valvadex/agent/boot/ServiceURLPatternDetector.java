package valvadex.agent.boot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.ThreadUtil;

/**
 * Turns service URLs into their patterns, e.g. /user/12/info into /user/{id}/info. The patterns
 * are the configured trace_normalize_urls and those learned from Spring controller annotations.
 * A {x} segment matches any one path segment, keeping the text around the braces.
 */
public class ServiceURLPatternDetector {

	private static class Pattern {
		String text;
		// per segment: the literal, or for a {x} segment the text before the first '{'
		String[] head;
		// per segment: null for a literal, else the text after the last '}'
		String[] tail;

		boolean match(String[] seg) {
			for (int i = 0; i < seg.length; i++) {
				if (tail[i] == null) {
					if (!head[i].equals(seg[i]))
						return false;
				} else if (seg[i].length() < head[i].length() + tail[i].length() || !seg[i].startsWith(head[i])
						|| !seg[i].endsWith(tail[i])) {
					return false;
				}
			}
			return true;
		}
	}

	private static final String[] CONTROLLERS = { "org.springframework.stereotype.Controller",
			"org.springframework.web.bind.annotation.RestController",
			"org.springframework.web.bind.annotation.RequestMapping" };

	private static Configure conf = Configure.getInstance();
	private static Set<String> learned = new LinkedHashSet<String>();
	private static List<String> configured = new ArrayList<String>();
	private static String lastConf;
	// segment count -> patterns, configured ones first
	private static volatile Map<Integer, List<Pattern>> table = new HashMap<Integer, List<Pattern>>();

	static {
		build(true);
		ConfObserver.add("ServiceURLPatternDetector", new Runnable() {
			public void run() {
				if (!(conf.trace_normalize_enabled + conf.trace_normalize_urls).equals(lastConf)) {
					build(true);
				}
			}
		});
	}

	public static String normalize(String url) {
		Map<Integer, List<Pattern>> t = table;
		if (url == null || t.isEmpty())
			return url;
		String[] seg = url.split("/", -1);
		List<Pattern> list = t.get(seg.length);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).match(seg))
					return list.get(i).text;
			}
		}
		return url;
	}

	/**
	 * Rebuilds the matcher from the configured and learned patterns; readConf re-reads
	 * trace_normalize_urls first.
	 */
	public static synchronized void build(boolean readConf) {
		if (readConf) {
			lastConf = conf.trace_normalize_enabled + conf.trace_normalize_urls;
			configured = new ArrayList<String>();
			if (conf.trace_normalize_enabled) {
				for (String s : conf.trace_normalize_urls.split(",")) {
					if (s.trim().length() > 0)
						configured.add(s.trim());
				}
			}
		}
		List<String> all = new ArrayList<String>(configured);
		all.addAll(learned);
		Map<Integer, List<Pattern>> t = new HashMap<Integer, List<Pattern>>();
		for (String s : all) {
			String[] seg = s.split("/", -1);
			Pattern p = new Pattern();
			p.text = s;
			p.head = new String[seg.length];
			p.tail = new String[seg.length];
			for (int i = 0; i < seg.length; i++) {
				int a = seg[i].indexOf('{');
				int b = seg[i].lastIndexOf('}');
				if (a >= 0 && b > a) {
					p.head[i] = seg[i].substring(0, a);
					p.tail[i] = seg[i].substring(b + 1);
				} else {
					p.head[i] = seg[i];
				}
			}
			List<Pattern> list = t.get(seg.length);
			if (list == null)
				t.put(seg.length, list = new ArrayList<Pattern>());
			list.add(p);
			if (conf.debug_normalize_enabled)
				Logger.info("A908", "normalize pattern " + s);
		}
		table = t;
	}

	/**
	 * Learns the {x} paths of a controller: each class-level mapping path joined with each
	 * method-level one. Returns true when a new pattern was added.
	 */
	public static synchronized boolean addNewControlClass(Class<?> c) {
		List<String> base = paths(c.getAnnotations());
		if (base.isEmpty())
			base.add("");
		boolean added = false;
		for (Method m : c.getMethods()) {
			List<String> sub = paths(m.getAnnotations());
			for (String b : base) {
				for (String s : sub) {
					String path = join(b, s);
					if (path.indexOf('{') >= 0 && learned.add(path))
						added = true;
				}
			}
		}
		return added;
	}

	private static String join(String a, String b) {
		if (a.length() > 0 && !a.startsWith("/"))
			a = "/" + a;
		if (a.endsWith("/"))
			a = a.substring(0, a.length() - 1);
		if (b.length() > 0 && !b.startsWith("/"))
			b = "/" + b;
		return a + b;
	}

	/**
	 * value() and path() of the Spring *Mapping annotations, read by reflection. A mapping
	 * without a path gives "".
	 */
	private static List<String> paths(Annotation[] annos) {
		List<String> out = new ArrayList<String>();
		for (Annotation a : annos) {
			Class<?> t = a.annotationType();
			if (!t.getName().startsWith("org.springframework.web.bind.annotation.") || !t.getName().endsWith("Mapping"))
				continue;
			int n = out.size();
			for (String attr : new String[] { "value", "path" }) {
				try {
					for (String s : (String[]) t.getMethod(attr).invoke(a)) {
						if (!out.contains(s))
							out.add(s);
					}
				} catch (Throwable e) {
				}
			}
			if (out.size() == n)
				out.add("");
		}
		return out;
	}

	/**
	 * At the given time, one daemon thread scans the loaded classes for controllers.
	 */
	public static void start(final long time) {
		Thread t = new Thread() {
			public void run() {
				long wait = time - System.currentTimeMillis();
				if (wait > 0)
					ThreadUtil.sleep(wait);
				if (!conf.trace_auto_normalize_enabled)
					return;
				boolean changed = false;
				for (Class<?> c : JavaAgent.instrumentation.getAllLoadedClasses()) {
					try {
						if (c.getClassLoader() != null && isController(c))
							changed = addNewControlClass(c) || changed;
					} catch (Throwable e) {
					}
				}
				Logger.info("A909", "normalize scan: " + learned.size() + " learned patterns");
				if (changed)
					build(false);
			}
		};
		t.setDaemon(true);
		t.setName(ThreadUtil.getName(t));
		t.start();
	}

	private static boolean isController(Class<?> c) {
		for (Annotation a : c.getDeclaredAnnotations()) {
			for (String name : CONTROLLERS) {
				if (name.equals(a.annotationType().getName()))
					return true;
			}
		}
		return false;
	}
}
