/*
 * Collects (type, hash, text) entries. write sends the AbstractPack part, the entry count, then
 * each entry as a byte, an int and a text. read reads the count and feeds each triple to add, so
 * read and add build entries the same way.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Texts behind hashes (service names, SQL, stack frames, ...), each tagged with its registry type. */
public class TextPack extends AbstractPack {
	public static class TextRec {
		public byte type;
		public int hash;
		public String text;

		@Override
		public String toString() {
			return describe(this);
		}
	}

	public List<TextRec> records = new ArrayList<TextRec>();

	public short getPackType() {
		return PackEnum.TEXT;
	}

	public void add(byte type, int hash, String text) {
		TextRec r = new TextRec();
		r.type = type;
		r.hash = hash;
		r.text = text;
		records.add(r);
	}

	public int size() {
		return records.size();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (TextRec r : records)
			out.writeByte(r.type).writeInt(r.hash).writeText(r.text);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// Replacing the list first keeps entries from an earlier read from piling up; a count of
		// zero or less gives an empty list.
		records = new ArrayList<TextRec>();
		for (long n = in.readDecimal(); n > 0; n--)
			add(in.readByte(), in.readInt(), in.readText());
		return this;
	}
}
