/*
 * Gives every pack a common header of pcode, oid and time, plus helpers around it. write and read
 * handle pcode as a decimal, oid as an int and time as a long, in that order. Subclasses that
 * extend these methods must keep the same order on both sides. toString prints the public fields
 * reflectively. Package-level helpers encode int arrays and IntIntMaps with the decimal encoding,
 * each as a count followed by its entries.
 */
package valvadex.lang.pack;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/**
 * Every pack starts with pcode, oid and time; subclasses call super and then add their own fields.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX out) {
		// The order here must match read exactly, because the data carries no field tags.
		out.writeDecimal(pcode).writeInt(oid).writeLong(time);
	}

	public Pack read(DataInputX in) {
		pcode = in.readDecimal();
		oid = in.readInt();
		time = in.readLong();
		// Returning this lets DataInputX.readPack return the filled object.
		return this;
	}

	@Override
	public String toString() {
		return describe(this);
	}

	/** "TypeName{field=value, ...}" over the public instance fields, superclass fields first. */
	public static String describe(Object o) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		// Walking up to Object and inserting each class at the front puts superclass fields such
		// as pcode, oid and time before subclass fields.
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		String sep = "";
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// getDeclaredFields works one class at a time, so inherited fields are not printed
				// twice. Only public instance fields are kept.
				if (Modifier.isStatic(m) || !Modifier.isPublic(m))
					continue;
				try {
					sb.append(sep).append(f.getName()).append('=').append(text(f.get(o)));
					sep = ", ";
				} catch (IllegalAccessException e) {
				}
			}
		}
		return sb.append('}').toString();
	}

	/** Like String.valueOf, with arrays spelled out (byte arrays in hex, long ones cut short). */
	public static String text(Object v) {
		if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			StringBuilder sb = new StringBuilder("0x");
			for (int i = 0; i < b.length && i < 64; i++)
				sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
			return b.length > 64 ? sb.append("..(").append(b.length).append(" bytes)").toString() : sb.toString();
		}
		if (v == null || !v.getClass().isArray())
			return String.valueOf(v);
		StringBuilder sb = new StringBuilder("[");
		// Elements go through text again, so nested arrays print as nested brackets, for example
		// [[1, 2], [3]].
		for (int i = 0, n = Array.getLength(v); i < n; i++)
			sb.append(i > 0 ? ", " : "").append(text(Array.get(v, i)));
		return sb.append(']').toString();
	}

	static void writeInts(DataOutputX out, int[] a) {
		int n = a == null ? 0 : a.length;
		// A null array is written as length 0 and is read back as an empty array, not as null.
		out.writeDecimal(n);
		for (int i = 0; i < n; i++)
			out.writeDecimal(a[i]);
	}

	static int[] readInts(DataInputX in) {
		int[] a = new int[(int) in.readDecimal()];
		for (int i = 0; i < a.length; i++)
			a[i] = (int) in.readDecimal();
		return a;
	}

	/** null is written as size -1 and read back as null. */
	static void writeMap(DataOutputX out, IntIntMap m) {
		out.writeDecimal(m == null ? -1 : m.size());
		if (m != null) {
			for (IntEnumer en = m.keys(); en.hasMoreElements();) {
				int k = en.nextInt();
				out.writeDecimal(k).writeDecimal(m.get(k));
			}
		}
	}

	static IntIntMap readMap(DataInputX in) {
		int n = (int) in.readDecimal();
		// Any negative count is read as null, matching the -1 that writeMap writes.
		if (n < 0)
			return null;
		IntIntMap m = new IntIntMap();
		for (int i = 0; i < n; i++)
			m.put((int) in.readDecimal(), (int) in.readDecimal());
		return m;
	}
}
