/*
 * Collects values for virtual objects and counters, keyed first by a value type and then by a long
 * built from an object hash and a counter id. Object names are registered with DataTextAgent under
 * their hash when they are used. Counter-id names are sent by sendCidInfo, which the counter loop
 * calls every cycle but which does nothing until virOid has been called at least once. getAndReset
 * hands the gathered table to a consumer and starts a fresh one.
 */
package valvadex.agent.counter;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.Value;
import valvadex.util.BitUtil;
import valvadex.util.ClassUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyMap;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringIntMap;
import valvadex.util.StringKeyLinkedMap;

public class VirtualAgent {
	// cid
	public static final int open_count = 100;
	public static final int close_count = 101;

	/**
	 * Built by ClassUtil from VirtualAgent and int.class; sendCidInfo reads this map as counter id
	 * to name.
	 */
	public static IntKeyMap<String> values = ClassUtil.getConstantValueMap(VirtualAgent.class, int.class);
	public static StringIntMap names = ClassUtil.getConstantKeyMap(VirtualAgent.class, int.class);

	private static boolean isEnabled = false;

	public static void sendCidInfo() {
		if (isEnabled == false)
			return;
		IntEnumer en = values.keys();
		while (en.hasMoreElements()) {
			int cid = en.nextInt();
			String cname = values.get(cid);
			DataTextAgent.VIRTUAL_CID_NAME.add(cid, cname);
		}
	}

	// oid
	public static int virOid(int hash, String oname) {
		// The first call enables sendCidInfo.
		isEnabled = true;
		DataTextAgent.VIRTUAL_OID_NAME.add(hash, oname);
		return hash;
	}

	public static int virOid(String oname) {
		int hash = HashUtil.hash(oname);
		virOid(hash, oname);
		return hash;
	}

	// data
	// vtype/oid/cid/data
	public static StringKeyLinkedMap<LongKeyLinkedMap<Value>> table = create();

	private static StringKeyLinkedMap<LongKeyLinkedMap<Value>> create() {
		return new StringKeyLinkedMap<LongKeyLinkedMap<Value>>() {
			// intern uses this to create the per-vtype map on first use.
			protected LongKeyLinkedMap<Value> create(String key) {
				return new LongKeyLinkedMap<Value>();
			};
		};
	}

	public static void put(String vtype, String vOid, int vCid, Value data) {
		int oidHash = HashUtil.hash(vOid);
		DataTextAgent.VIRTUAL_OID_NAME.add(oidHash, vOid);
		put(vtype, oidHash, vCid, data);
	}

	public static void put(String vtype, int vOid, int vCid, Value data) {
		// The object hash and counter id are combined by BitUtil.composite into one long key for
		// the per-vtype map.
		table.intern(vtype).put(BitUtil.composite(vOid, vCid), data);
	}

	public static void put(String vtype, LongKeyLinkedMap<Value> data) {
		// Replaces any existing map for vtype as a whole.
		table.put(vtype, data);
	}

	public static StringKeyLinkedMap<LongKeyLinkedMap<Value>> getAndReset() {
		// Swaps in an empty table and returns the old one, so each returned table holds only what
		// was put since the previous call.
		StringKeyLinkedMap<LongKeyLinkedMap<Value>> tmp = table;
		table = create();
		return tmp;
	}

	public static int size() {
		return table.size();
	}

	public static void main(String[] args) {
		System.out.println(names);
	}
}
