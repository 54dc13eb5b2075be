/*
 * Holds float samples for one metric id, keyed by timestamp. On the wire the pack is the common
 * header, then mxid, interval and the sample count, then one time/value pair per sample. read
 * fills count and values from that same layout.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.PackEnum;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;

public class CwMetricCounterPack extends AbstractCwCounterPack {
	public int mxid = -1;
	public int interval = -1;
	public int count = 0;
	public LongKeyLinkedMap<Float> values = new LongKeyLinkedMap<Float>();

	@Override
	public short getPackType() {
		return PackEnum.CW_METRIC_COUNTER;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("time: ");
		sb.append(this.time);
		sb.append(", pcode: ");
		sb.append(this.pcode);
		sb.append(", mxid: ");
		sb.append(this.mxid);
		sb.append(", interval: ");
		sb.append(this.interval);
		sb.append(", count: ");
		sb.append(this.count);
		return sb.toString();
	}

	@Override
	public void write(DataOutputX dout) {
		// With a null map nothing is written at all, not even the common header.
		if (this.values == null) {
			return;
		}

		super.write(dout);

		dout.writeInt(this.mxid);
		dout.writeInt(this.interval);

		if (this.values == null) {
			dout.writeInt(0);
		} else {
			// The count field itself is not written; the map's size goes in its place, and read
			// stores that number back into count.
			dout.writeInt(this.values.size());
			for (LongEnumer longEnumer = this.values.keys(); longEnumer.hasMoreElements();) {
				long time = longEnumer.nextLong();
				// Keys come from the same map, so each lookup finds its entry before it is written
				// as a long/float pair.
				float value = this.values.get(time);
				dout.writeLong(time);
				dout.writeFloat(value);
			}
		}
	}

	@Override
	public CwMetricCounterPack read(DataInputX din) {
		super.read(din);

		this.mxid = din.readInt();
		this.interval = din.readInt();
		this.count = din.readInt();

		// Clearing first stops samples from an earlier read from mixing with the ones read now.
		this.values.clear();
		for (int i = 0; i < this.count; i++) {
			long time = din.readLong();
			float value = din.readFloat();
			this.values.put(time, value);
		}

		return this;
	}
}
