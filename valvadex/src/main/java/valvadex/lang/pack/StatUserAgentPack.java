/*
 * Carries a map from user agent hash to request count. write sends it through writeMap after the
 * AbstractPack part, and read replaces userAgents with what readMap returns.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/** Requests per user agent text hash in one interval. */
public class StatUserAgentPack extends AbstractPack {
	public IntIntMap userAgents = new IntIntMap();

	public short getPackType() {
		return PackEnum.STAT_USER_AGENT;
	}

	public void write(DataOutputX out) {
		super.write(out);
		writeMap(out, userAgents);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		userAgents = readMap(in);
		return this;
	}
}
