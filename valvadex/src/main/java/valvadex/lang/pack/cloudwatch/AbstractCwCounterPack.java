/*
 * Base for CloudWatch counter packs: subclasses supply only the pack type, and write and read
 * carry nothing beyond the common AbstractPack fields.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

public abstract class AbstractCwCounterPack extends AbstractPack {
	@Override
	public abstract short getPackType();

	@Override
	public void write(DataOutputX dout) {
		super.write(dout);
	}

	@Override
	public Pack read(DataInputX din) {
		super.read(din);
		return this;
	}
}
