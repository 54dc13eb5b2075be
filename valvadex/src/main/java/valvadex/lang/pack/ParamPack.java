/*
 * Keeps named values in one MapValue that the put and get helpers forward to. write sends id
 * through writeDecimal and then the whole map after the AbstractPack part, and read takes them
 * back in the same order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/** Named values: boot info, versions, and the requests and answers exchanged with the collector. */
public class ParamPack extends AbstractPack {
	public int id;
	public MapValue data = new MapValue();

	public short getPackType() {
		return PackEnum.PARAM;
	}

	public void put(String key, String v) {
		data.put(key, v);
	}

	public void put(String key, long v) {
		data.put(key, v);
	}

	public void put(String key, Value v) {
		data.put(key, v);
	}

	public Value get(String key) {
		return data.get(key);
	}

	public String getText(String key) {
		return data.getText(key);
	}

	public long getLong(String key) {
		return data.getLong(key);
	}

	/** One "key=value" per line. */
	public String toFormatString() {
		// A newline goes only between entries, so keys a=1 and b=x give "a=1\nb=x" with no
		// trailing newline, and an empty map gives an empty string. Line order is the order
		// data.keys() returns.
		StringBuilder sb = new StringBuilder();
		for (StringEnumer en = data.keys(); en.hasMoreElements();) {
			String key = en.nextString();
			sb.append(sb.length() > 0 ? "\n" : "").append(key).append('=').append(data.getText(key));
		}
		return sb.toString();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(id).writeValue(data);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		id = (int) in.readDecimal();
		data = (MapValue) in.readValue();
		return this;
	}
}
