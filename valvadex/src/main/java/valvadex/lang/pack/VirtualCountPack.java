/*
 * Holds values of one vtype keyed by a long built from oid and cid through BitUtil.composite.
 * write sends vtype, the entry count, then each key as a fixed long with its value. read builds a
 * new map and puts the pairs back in stream order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.Value;
import valvadex.util.BitUtil;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;

/** Counters of virtual objects of one vtype, keyed by BitUtil.composite(oid, cid). */
public class VirtualCountPack extends AbstractPack {
	public String vtype;
	public LongKeyLinkedMap<Value> table = new LongKeyLinkedMap<Value>();

	public short getPackType() {
		return PackEnum.VIRTUAL_COUNT;
	}

	public void put(int oid, int cid, Value v) {
		table.put(BitUtil.composite(oid, cid), v);
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(vtype).writeDecimal(table.size());
		for (LongEnumer en = table.keys(); en.hasMoreElements();) {
			long k = en.nextLong();
			out.writeLong(k).writeValue(table.get(k));
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		vtype = in.readText();
		table = new LongKeyLinkedMap<Value>();
		for (long n = in.readDecimal(); n > 0; n--)
			table.put(in.readLong(), in.readValue());
		return this;
	}
}
