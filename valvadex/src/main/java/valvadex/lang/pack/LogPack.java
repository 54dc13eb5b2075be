/*
 * Carries one log text with an id: write sends id through writeDecimal and then the content, and
 * read takes them back in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class LogPack extends AbstractPack {
	public int id;
	public String content;

	public short getPackType() {
		return PackEnum.LOG;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(id).writeText(content);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		id = (int) in.readDecimal();
		content = in.readText();
		return this;
	}
}
