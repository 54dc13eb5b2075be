/*
 * Reads big-endian numbers, length-prefixed byte arrays, UTF-8 text, and typed Values and Packs
 * from a stream or a byte array. Every fixed-size read goes through get, which assembles the
 * number byte by byte. get turns the end of data into an EOFException wrapped in
 * UncheckedIOException. readValue and readPack read a type code, create an empty object for that
 * code, and let the object read its own fields through this reader.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Reader of what DataOutputX writes. I/O errors, the end of the data included, come out as
 * UncheckedIOException.
 */
public class DataInputX {
	private final InputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream in) {
		this.in = in;
	}

	/**
	 * Each byte is shifted in from the right, so 0x01 0x02 gives 258. Callers narrow the result
	 * with a cast, so readShort on 0xFF 0xFE gives -2.
	 */
	private long get(int bytes) {
		long v = 0;
		try {
			for (int i = 0; i < bytes; i++) {
				int b = in.read();
				if (b < 0)
					throw new EOFException();
				v = (v << 8) | b;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return v;
	}

	public boolean readBoolean() {
		return get(1) != 0;
	}

	public byte readByte() {
		return (byte) get(1);
	}

	public short readShort() {
		return (short) get(2);
	}

	public int readInt() {
		return (int) get(4);
	}

	public long readLong() {
		return get(8);
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public long readDecimal() {
		// The first byte gives how many value bytes follow, so 2 then 0x01 0x00 yields 256. Any
		// length other than 0, 1, 2, 4 or 8 is rejected.
		int n = readByte();
		switch (n) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		}
		throw new IllegalStateException("bad decimal length " + n);
	}

	public byte[] readBlob() {
		int n = (int) get(1);
		// A first byte of 255 means a 4-byte length follows, so 254 is the longest length that
		// fits in one byte.
		if (n == 255)
			n = readInt();
		byte[] b = new byte[n];
		try {
			// read may return fewer bytes than requested, so the loop continues until all n bytes
			// are filled.
			for (int off = 0, r; off < n; off += r) {
				if ((r = in.read(b, off, n - off)) < 0)
					throw new EOFException();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b;
	}

	public String readText() {
		return new String(readBlob(), StandardCharsets.UTF_8);
	}

	public Value readValue() {
		byte t = readByte();
		Value v = ValueEnum.create(t);
		if (v == null)
			throw new IllegalStateException("unknown value type " + t);
		return v.read(this);
	}

	public Pack readPack() {
		short t = readShort();
		Pack p = PackEnum.create(t);
		if (p == null)
			throw new IllegalStateException("unknown pack type " + t);
		return p.read(this);
	}

	/**
	 * Reads four bytes at off in big-endian order without a stream. Masking with 0xff stops the
	 * sign extension of negative bytes.
	 */
	public static int toInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
