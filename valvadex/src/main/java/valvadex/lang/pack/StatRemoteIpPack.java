package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/** Requests per remote IP address (as an int) in one interval. */
public class StatRemoteIpPack extends AbstractPack {
	public IntIntMap ipTable = new IntIntMap();

	public short getPackType() {
		return PackEnum.STAT_REMOTE_IP;
	}

	public void write(DataOutputX out) {
		super.write(out);
		writeMap(out, ipTable);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		ipTable = readMap(in);
		return this;
	}
}
