package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Big-endian writer of the wire format. I/O errors come out as UncheckedIOException.
 */
public class DataOutputX {
	private final OutputStream out;

	public DataOutputX() {
		this(new ByteArrayOutputStream());
	}

	public DataOutputX(OutputStream out) {
		this.out = out;
	}

	private DataOutputX put(long v, int bytes) {
		try {
			for (int i = bytes - 1; i >= 0; i--)
				out.write((int) (v >>> (i * 8)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public DataOutputX writeBoolean(boolean v) {
		return put(v ? 1 : 0, 1);
	}

	public DataOutputX writeByte(int v) {
		return put(v, 1);
	}

	public DataOutputX writeShort(int v) {
		return put(v, 2);
	}

	public DataOutputX writeInt(int v) {
		return put(v, 4);
	}

	public DataOutputX writeLong(long v) {
		return put(v, 8);
	}

	public DataOutputX writeFloat(float v) {
		return put(Float.floatToIntBits(v), 4);
	}

	/** A length byte (0, 1, 2, 4 or 8) and then the value in that many bytes. */
	public DataOutputX writeDecimal(long v) {
		if (v == 0)
			return writeByte(0);
		if (v == (byte) v)
			return writeByte(1).writeByte((int) v);
		if (v == (short) v)
			return writeByte(2).writeShort((int) v);
		if (v == (int) v)
			return writeByte(4).writeInt((int) v);
		return writeByte(8).writeLong(v);
	}

	/** Length in one byte below 255, else 255 and an int; null is written as empty. */
	public DataOutputX writeBlob(byte[] b) {
		int n = b == null ? 0 : b.length;
		if (n < 255)
			writeByte(n);
		else
			writeByte(255).writeInt(n);
		try {
			if (n > 0)
				out.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public DataOutputX writeText(String s) {
		return writeBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public DataOutputX writeValue(Value v) {
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public DataOutputX writePack(Pack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	/** Only for the default (byte array) stream. */
	public byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	public static byte[] toBytes(AbstractPack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	/** Zero-padded to a multiple of n bytes, for block ciphers; the reader ignores the padding. */
	public static byte[] toBytes(AbstractPack p, int n) {
		byte[] b = toBytes(p);
		if (n <= 0 || b.length % n == 0)
			return b;
		return Arrays.copyOf(b, (b.length / n + 1) * n);
	}

	public static byte[] toBytes(long v) {
		return new DataOutputX().writeLong(v).toByteArray();
	}
}
