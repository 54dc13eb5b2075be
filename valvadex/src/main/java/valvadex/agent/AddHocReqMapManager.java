/*
 * Collects classes annotated as Spring controllers, but only while ad hoc normalization is
 * enabled, and feeds them to ServiceURLPatternDetector. The transformer calls isController and
 * regist as classes load. A later process call resolves the registered names through their loaders
 * one cycle after registration, and rebuilds the URL patterns if any class changed them.
 */
package valvadex.agent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.util.IntSet;
import valvadex.util.StringKeyLinkedMap;

public class AddHocReqMapManager {

	static IntSet table = new IntSet();
	static {
		table.putStrHash("Lorg/springframework/stereotype/Controller;");
		table.putStrHash("Lorg/springframework/web/bind/annotation/RestController;");
		table.putStrHash("Lorg/springframework/web/bind/annotation/RequestMapping;");
	}

	private static boolean active = false;
	private static boolean entered = false;
	
	public static boolean isController(String anno) {
		if (anno == null) {
			return false;
		}
		if (active == false) {
			return false;
		}
		// The descriptor is matched by its String hash code against the three descriptors
		// registered above.
		return table.contains(anno.hashCode());
	}

	public static void setActive() {
		active = Configure.getInstance().trace_adhoc_normalize_enabled ;
		entered = true;
	}

	private static StringKeyLinkedMap<WeakReference<ClassLoader>> step1;
	private static StringKeyLinkedMap<WeakReference<ClassLoader>> step2;
	
	static {
		step1 = new StringKeyLinkedMap<WeakReference<ClassLoader>>().setMax(1000);
		step2 = null;
	}

	public static void regist(String name, ClassLoader loader) {
		if (loader == null) {
			return;
		}
		// Names arrive in class-file slash form. The loader is held weakly, so a registration does
		// not keep it alive.
		step1.put(name, new WeakReference<ClassLoader>(loader));
	}

	private static ArrayList<Class> getNewEntry() {
		ArrayList<Class> out = null;
		// Names are loaded one call after registration: each call moves the filled step1 into
		// step2, and the next call loads step2 and drops it.
		if (step2 != null && step2.size() > 0) {
			// 이전 주기에 등록된 클래스 로드
			out = new ArrayList<Class>(step2.size());
			Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<WeakReference<ClassLoader>>> en = step2.entries();
			while (en.hasMoreElements()) {
				StringKeyLinkedMap.StringKeyLinkedEntry<WeakReference<ClassLoader>> m = en.nextElement();
				try {
					String name = m.getKey();
					ClassLoader loader = m.getValue().get();

					if (loader != null) {
						name = name.replace('/', '.');
						// For example, "com/x/Ctl" becomes "com.x.Ctl". initialize is false, so no
						// static initializer runs. Entries whose loader was collected or whose
						// load throws are skipped.
						Class c = Class.forName(name, false, loader);
						out.add(c);
					}
				} catch (Throwable e) {
				}
			}
			step2 = null;
		}

		if (step1.size() > 0) {
			step2 = step1;
			step1 = new StringKeyLinkedMap<WeakReference<ClassLoader>>().setMax(1000);
		}
		return out;
	}

	public static void process() {
		try {
			if (entered) {
				setActive();
			}

			ArrayList<Class> newEntry = getNewEntry();
			if (newEntry == null || newEntry.size() == 0) {
				return;
			}

			boolean changed = false;
			for (int i = 0; i < newEntry.size(); i++) {
				Class c = newEntry.get(i);
				// The call comes before the OR so every class is still added after changed becomes
				// true.
				changed = ServiceURLPatternDetector.addNewControlClass(c) || changed;
			}
			if (changed) {
				ServiceURLPatternDetector.build(false);
			}
		} catch (Throwable t) {
			Logger.println("A767", 10, t);
		}

	}

}
