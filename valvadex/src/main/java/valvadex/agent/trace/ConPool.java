/*
 * Keeps a registry of connection-pool objects grouped by an id string, so other code can enumerate
 * the pools registered under a name. Objects are held through WeakReference, keyed by identity
 * hash in a per-id table capped at 100.
 */
package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.util.AnsiPrint;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class ConPool {

	static StringKeyLinkedMap<IntKeyLinkedMap<WeakReference<Object>>> pools = new StringKeyLinkedMap<IntKeyLinkedMap<WeakReference<Object>>>() {
		@Override
		protected IntKeyLinkedMap<WeakReference<Object>> create(String key) {
			return new IntKeyLinkedMap<WeakReference<Object>>().setMax(100);
		}
	};

	public static void regist(String id, Object conPool) {
		if (conPool == null) {
			return;
		}
		int key = System.identityHashCode(conPool);
		IntKeyLinkedMap<WeakReference<Object>> table = pools.intern(id);
		// Registering the same object again does nothing and logs nothing; keys come from
		// identity, so distinct but equal pool objects are kept apart.
		if (table.containsKey(key) == false) {
			table.put(key, new WeakReference<Object>(conPool));
			Logger.info("I111", AnsiPrint.green("regist-pool " + id + " key=" + key + " class=" + conPool.getClass().getName()));
		}
	}

	public final static Enumeration<WeakReference<Object>> empty = new Enumeration<WeakReference<Object>>() {
		@Override
		public WeakReference<Object> nextElement() {
			return null;
		}

		@Override
		public boolean hasMoreElements() {
			return false;
		}
	};

	public static Enumeration<WeakReference<Object>> getObjectEnum(String name) {
		IntKeyLinkedMap<WeakReference<Object>> pool = pools.get(name);
		if (pool != null) {
			return pool.values();
		}
		return empty;
	}

	/**
	 * True only for null or the shared empty enumeration; an id whose table exists but holds
	 * nothing yields a real enumeration, so this returns false.
	 */
	public static boolean isEmpty(Object o) {
		return o == empty || o == null;
	}
}
