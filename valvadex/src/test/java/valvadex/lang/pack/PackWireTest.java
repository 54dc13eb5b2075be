/*
 * Checks the wire format of packs and steps by round trips. fill sets every public field
 * reflectively, the object is written with DataOutputX and read back with DataInputX or
 * Step.toObjects, and the toString of the original and the copy must match. sample draws each
 * value from the shared counter n, so two fields written and read in different orders yield
 * different strings. The padding test checks that padding keeps the pack readable.
 */
package valvadex.lang.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.cloudwatch.CwMetricCounterPack;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.IntIntMap;
import valvadex.util.LongKeyLinkedMap;

public class PackWireTest {

	@Test
	public void everyPackTypeReadsBackToTheFieldsItWasWrittenWith() throws Exception {
		int types = 0;
		// Every short constant in PackEnum is taken as a pack type, and create must return a pack
		// reporting that same type.
		for (Field t : PackEnum.class.getFields()) {
			if (t.getType() != short.class)
				continue;
			short type = t.getShort(null);
			AbstractPack p = (AbstractPack) PackEnum.create(type);
			assertEquals(t.getName(), type, p.getPackType());
			fill(p);
			if (p instanceof CwMetricCounterPack)
				((CwMetricCounterPack) p).count = 1; // it writes values.size() there
			Pack back = new DataInputX(DataOutputX.toBytes(p)).readPack();
			assertEquals(t.getName(), p.getClass(), back.getClass());
			assertEquals(t.getName(), p.toString(), back.toString());
			types++;
		}
		// A lower bound, so the test can't pass by finding few or no constants.
		assertTrue(types >= 24);
	}

	@Test
	public void stepsComeBackFromBytesWithNullsSkipped() throws Exception {
		Step[] steps = { new MessageStep(), null, new SqlStepX(), new HttpcStepX(), new SocketStep(),
				new ActiveStackStep(4) };
		StringBuilder want = new StringBuilder();
		for (Step s : steps) {
			if (s != null) {
				fill(s);
				want.append(s).append('\n');
			}
		}
		// toBytes skips the null, so five of the six array slots come back, in order.
		Step[] back = Step.toObjects(Step.toBytes(steps));
		StringBuilder got = new StringBuilder();
		for (Step s : back)
			got.append(s).append('\n');
		assertEquals(5, back.length);
		assertEquals(want.toString(), got.toString());
		// Empty bytes decode to an empty array, not null.
		assertEquals(0, Step.toObjects(new byte[0]).length);
	}

	@Test
	public void paddedPackReadsBackAndPadsToTheBlockSize() {
		EventPack p = new EventPack();
		p.title = "t";
		p.message = "m";
		p.attr.put("k", "v");
		byte[] plain = DataOutputX.toBytes(p);
		byte[] padded = DataOutputX.toBytes(p, 16);
		// Padding rounds up to a multiple of 16 and adds fewer than 16 bytes, and the padded bytes
		// still read back as the same pack.
		assertEquals(0, padded.length % 16);
		assertTrue(padded.length >= plain.length && padded.length < plain.length + 16);
		assertEquals(p.toString(), new DataInputX(padded).readPack().toString());
		// A block size equal to the plain length adds nothing.
		assertEquals(plain.length, DataOutputX.toBytes(p, plain.length).length);
	}

	// Non-default values of every public field, nested records and lists included.
	static void fill(Object o) throws Exception {
		// Walks up to Object so inherited fields are filled too.
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// drop is collector state that is not sent
				if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getName().equals("drop"))
					// a stat pack's records: its superclass's type argument names the record class
					f.set(o, sample(f.getType(), o instanceof StatRecordsPack && f.getName().equals("records")
							? o.getClass().getGenericSuperclass() : f.getGenericType()));
			}
		}
	}

	/**
	 * Never reset, so values also differ between tests and between calls.
	 */
	static int n;

	// A different value on each call, so fields written or read in the wrong order show.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object sample(Class<?> c, Type g) throws Exception {
		n++;
		if (c == int.class || c == Integer.class)
			return -70000 - n;
		if (c == long.class || c == Long.class)
			return (1L << 40) + n;
		if (c == short.class)
			return (short) -n;
		if (c == byte.class)
			return (byte) n;
		if (c == float.class || c == Float.class)
			return n + 0.5f;
		if (c == boolean.class)
			return true;
		if (c == String.class)
			return "s\u00e9" + n;
		if (c.isArray()) {
			// Array elements get a null generic type, so an element class can't be List or
			// LongKeyLinkedMap, which read args[0].
			Object a = Array.newInstance(c.getComponentType(), 2);
			for (int i = 0; i < 2; i++)
				Array.set(a, i, sample(c.getComponentType(), null));
			return a;
		}
		if (c == MapValue.class) {
			MapValue m = new MapValue();
			m.put("k", "v");
			m.put("n", -300);
			m.put("b", new BooleanValue(true));
			// 300 characters, longer than 255.
			m.put("long", new String(new char[300]).replace('\0', 'x'));
			m.newList("l").add(new BlobValue(new byte[] { 5 }));
			return m;
		}
		if (c == IntMapValue.class) {
			IntMapValue m = new IntMapValue();
			m.put(11, "x");
			return m;
		}
		// Long.MIN_VALUE is the most negative long.
		if (c == Value.class)
			return new DecimalValue(Long.MIN_VALUE);
		if (c == IntIntMap.class) {
			IntIntMap m = new IntIntMap();
			m.put(1, 100000);
			return m;
		}
		// For a stat pack's records field, this is the generic superclass, whose first type
		// argument is taken as the record class.
		Type[] args = g instanceof ParameterizedType ? ((ParameterizedType) g).getActualTypeArguments() : null;
		if (c == LongKeyLinkedMap.class) {
			LongKeyLinkedMap m = new LongKeyLinkedMap();
			m.put(5L, sample((Class<?>) args[0], null));
			return m;
		}
		if (c == List.class) {
			List l = new ArrayList();
			l.add(sample((Class<?>) args[0], null));
			return l;
		}
		// Any other class needs a public no-argument constructor and is filled recursively.
		Object o = c.newInstance();
		fill(o);
		return o;
	}
}
