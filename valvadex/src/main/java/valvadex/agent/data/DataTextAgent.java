/*
 * Keeps one registry per text type, and each registry remembers which hashes it has already sent,
 * so a text becomes a TextPack only on its first add. Registries store themselves by type in a
 * shared array. That lets add(byte, ...) reach or create one for any type, and lets reset() clear
 * them all before running the registered resets. Method texts are held in a bounded map until
 * sendMethodAfterBoot passes them to the METHOD registry.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.lang.pack.TextPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringKeyLinkedMap;

/**
 * Hash-to-text registries. The collector gets each text once per (type, hash) in a TextPack; the
 * packs then carry only the hashes.
 */
public class DataTextAgent {

	/**
	 * Declared before the registries below, since each constructor stores itself here; masking the
	 * type with 0xff gives each of types 0..255 its own slot.
	 */
	private static final DataTextAgent[] types = new DataTextAgent[256];

	public static final DataTextAgent SERVICE = new DataTextAgent((byte) 1);
	public static final DataTextAgent SQL = new DataTextAgent((byte) 2);
	public static final DataTextAgent METHOD = new DataTextAgent((byte) 3);
	public static final DataTextAgent ERROR = new DataTextAgent((byte) 4);
	public static final DataTextAgent HTTPC_URL = new DataTextAgent((byte) 5);
	public static final DataTextAgent HTTPC_HOST = new DataTextAgent((byte) 6);
	public static final DataTextAgent DBC = new DataTextAgent((byte) 7);
	public static final DataTextAgent MESSAGE = new DataTextAgent((byte) 8);
	public static final DataTextAgent STACK = new DataTextAgent((byte) 9);
	public static final DataTextAgent USERAGENT = new DataTextAgent((byte) 10);
	public static final DataTextAgent LOGIN = new DataTextAgent((byte) 11);
	public static final DataTextAgent REFERER = new DataTextAgent((byte) 12);
	// 13: the agent name (oid -> oname), sent through getIndatance().add((byte) 13, ...)
	public static final DataTextAgent HTTP_DOMAIN = new DataTextAgent((byte) 14);
	public static final DataTextAgent MTRACE_SPEC = new DataTextAgent((byte) 15);
	public static final DataTextAgent MTRACE_CALLER_URL = new DataTextAgent((byte) 16);
	public static final DataTextAgent VIRTUAL_OID_NAME = new DataTextAgent((byte) 17);
	public static final DataTextAgent VIRTUAL_CID_NAME = new DataTextAgent((byte) 18);

	/**
	 * The type 0 registry that getIndatance hands out; add(byte, ...) and reset() reach every
	 * registry no matter which one they are called on.
	 */
	private static final DataTextAgent ANY = new DataTextAgent((byte) 0);

	/** Run by reset(), for caches that must register their texts again. */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>();

	private static final IntKeyLinkedMap<String> methods = new IntKeyLinkedMap<String>().setMax(10000);

	public static DataTextAgent getIndatance() {
		return ANY;
	}

	private final byte type;
	private final IntLinkedSet sent = new IntLinkedSet().setMax(20000);

	DataTextAgent(byte type) {
		this.type = type;
		types[type & 0xff] = this;
	}

	public void add(int hash, String text) {
		if (hash == 0 || text == null)
			return;
		// Check and insert happen under one lock, so two threads adding the same hash send it
		// once; the pack itself is sent outside the lock.
		synchronized (sent) {
			if (sent.contains(hash))
				return;
			sent.put(hash);
		}
		TextPack p = new TextPack();
		p.add(type, hash, text);
		send(p);
	}

	void send(TextPack p) {
		DataPackSender.send(p);
	}

	public void add(int hash, StackTraceElement e) {
		if (e != null)
			add(hash, e.toString());
	}

	/**
	 * Any type: goes to the registry of that type, made on first use.
	 */
	public void add(byte type, int hash, String text) {
		DataTextAgent d;
		// Locked so two first uses of the same unknown type do not both build a registry; the
		// constructor stores the new one in types, where later calls find it.
		synchronized (types) {
			d = types[type & 0xff];
			if (d == null)
				d = new DataTextAgent(type);
		}
		d.add(hash, text);
	}

	/**
	 * Forgets what every registry has sent, so the texts go again, and runs the resets.
	 */
	public void reset() {
		// Each registry's set is cleared under that set's own lock, the same lock add takes.
		for (DataTextAgent d : types) {
			if (d != null) {
				synchronized (d.sent) {
					d.sent.clear();
				}
			}
		}
		// Resets run after the clear, so texts they register again are sent anew instead of being
		// skipped as already sent.
		Enumeration<Runnable> en = resets.values();
		while (en.hasMoreElements()) {
			en.nextElement().run();
		}
	}

	public static void addMethod(int hash, String text) {
		synchronized (methods) {
			methods.put(hash, text);
		}
	}

	/**
	 * Each stored method goes through METHOD.add, so hashes already sent are skipped; the map is
	 * not emptied, so a later call offers them again.
	 */
	public static void sendMethodAfterBoot() {
		synchronized (methods) {
			Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<String>> en = methods.entries();
			while (en.hasMoreElements()) {
				IntKeyLinkedMap.IntKeyLinkedEntry<String> e = en.nextElement();
				METHOD.add(e.getKey(), e.getValue());
			}
		}
	}
}
