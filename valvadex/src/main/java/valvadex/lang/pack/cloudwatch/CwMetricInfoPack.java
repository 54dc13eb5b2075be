/*
 * Describes one CloudWatch metric as text attributes in an integer-keyed map, such as region,
 * namespace, metric name, statistic, interval, unit, resource id and metric id. Each attribute key
 * is a hash of its text name, so callers put and get with the static int constants rather than the
 * strings. The map is written after the common pack header and replaced as a whole on read.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;
import valvadex.util.IntEnumer;

public class CwMetricInfoPack extends AbstractPack {

	public static final String MXID = "metric id";
	public static final String REGION = "region";
	public static final String NAMESPACE = "namespace";
	public static final String METRIC_NAME = "metric name";
	public static final String STATISTIC = "statistic";
	public static final String INTERVAL = "interval";
	public static final String UNIT = "unit";
	public static final String AWS_RESOURCE_ID = "aws resource id";

	/**
	 * These are hashed attribute keys, not values; mxid and interval here are unrelated to the
	 * same-named value fields of CwMetricCounterPack.
	 */
	public static final int mxid = HashUtil.hash(MXID);
	public static final int region = HashUtil.hash(REGION);
	public static final int namespace = HashUtil.hash(NAMESPACE);
	public static final int metricName = HashUtil.hash(METRIC_NAME);
	public static final int statistic = HashUtil.hash(STATISTIC);
	public static final int interval = HashUtil.hash(INTERVAL);
	public static final int unit = HashUtil.hash(UNIT);
	public static final int awsResourceId = HashUtil.hash(AWS_RESOURCE_ID);

	public IntMapValue attr = new IntMapValue();

	@Override
	public short getPackType() {
		return PackEnum.CW_METRIC_INFO;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Attr ");
		sb.append(super.toString());
		sb.append(" " + this.attr);
		return sb.toString();
	}

	/**
	 * Pass one of the hashed constants as key so that get and other readers can find the entry.
	 */
	public void put(int key, String value) {
		this.attr.put(key, value);
	}

	/**
	 * Reads the entry back as text through the map's getText.
	 */
	public String get(int key) {
		return this.attr.getText(key);
	}

	@Override
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(this.attr);
	}

	@Override
	public Pack read(DataInputX din) {
		super.read(din);
		// The stream's next value must be an IntMapValue or the cast throws.
		this.attr = (IntMapValue) din.readValue();
		return this;
	}

	/**
	 * Yields hashed keys only; compare them with the constants above to recover attribute names.
	 */
	public IntEnumer keys() {
		return this.attr.keys();
	}
}
