/*
 * Sends an event with a title, message, level, uuid and free attributes; write and read keep the
 * same field order after the AbstractPack part.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.KeyGen;

public class EventPack extends AbstractPack {
	public String title;
	public String message;
	public int level;
	public long uuid;
	public MapValue attr = new MapValue();

	public short getPackType() {
		return PackEnum.EVENT;
	}

	/**
	 * uuid stays 0 until this is called, and each call replaces it with a new value from
	 * KeyGen.next.
	 */
	public void setUuid() {
		uuid = KeyGen.next();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(title).writeText(message).writeDecimal(level).writeLong(uuid).writeValue(attr);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		title = in.readText();
		message = in.readText();
		level = (int) in.readDecimal();
		uuid = in.readLong();
		attr = (MapValue) in.readValue();
		return this;
	}
}
