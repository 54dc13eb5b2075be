/*
 * Stores each statistic as a list under its key in one MapValue, labeled by id. put copies an
 * IntList or LongList, element by element in index order, into a list made by data.newList(key).
 * Nothing checks that the columns have equal length. write sends id and then the map.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntList;
import valvadex.util.LongList;

/** Parallel columns of one statistic, told apart by id (e.g. "dom", "mt"). */
public class StatGeneralPack extends AbstractPack {
	public String id;
	public MapValue data = new MapValue();

	public short getPackType() {
		return PackEnum.STAT_GENERAL;
	}

	public void put(String key, IntList v) {
		ListValue list = data.newList(key);
		for (int i = 0; i < v.size(); i++)
			list.add(v.get(i));
	}

	public void put(String key, LongList v) {
		ListValue list = data.newList(key);
		for (int i = 0; i < v.size(); i++)
			list.add(v.get(i));
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(id).writeValue(data);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		id = in.readText();
		data = (MapValue) in.readValue();
		return this;
	}
}
