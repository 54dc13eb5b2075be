/*
 * Carries agent attributes in an integer-keyed map, written after the common pack header. Keys
 * such as hostIp are hashes of their text names.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;

public class CwAgentInfoPack extends AbstractPack {

	public static final String HOST_IP = "host ip";

	public static final int hostIp = HashUtil.hash(HOST_IP);

	public IntMapValue attr = new IntMapValue();

	@Override
	public short getPackType() {
		return PackEnum.CW_AGENT_INFO;
	}

	@Override
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(attr);
	}

	@Override
	public Pack read(DataInputX din) {
		super.read(din);
		// The whole map is replaced by the stream's next value, and the cast throws if that value
		// is not an IntMapValue.
		attr = (IntMapValue) din.readValue();
		return this;
	}

}
