/*
 * Tests the linked maps' ordering, size limits and enumeration while removing, plus the summing of
 * IntIntMap while it grows.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class LinkedTableTest {
	@Test
	public void setMaxDropsOldestAndPutLastRenews() {
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>(2, 0.75f) {
			@Override
			protected String create(int key) {
				// intern calls create for a missing key; returning null when full makes intern
				// store and return nothing.
				return isFull() ? null : "v" + key;
			}
		}.setMax(3);
		m.put(1, "a");
		m.put(2, "b");
		m.put(3, "c");
		// After puts 1, 2, 3 the order is 1,2,3; putLast moves 1 to the end (2,3,1), and then
		// putting 4 past the max of 3 drops the oldest, 2, leaving 3,1,4.
		m.putLast(1, "a2");
		m.put(2, "b2"); // put keeps the place of a present key
		m.put(4, "d");
		assertEquals("{3=c, 1=a2, 4=d}", m.toString());
		assertTrue(m.isFull());
		assertNull(m.intern(5));
		assertEquals(3, m.size());
		assertEquals("c", m.intern(3));
		// Shrinking drops from the oldest end until one entry is left.
		m.setMax(1);
		assertEquals("{4=d}", m.toString());
		m.setMax(2);
		// With one entry under a max of 2 the map is not full, so create supplies "v6".
		assertEquals("v6", m.intern(6));
		assertEquals("{4=d, 6=v6}", m.toString());
	}

	@Test
	public void removingWhileEnumeratingVisitsEveryEntry() {
		// A capacity of 4 at load 1.0 forces repeated growth during the 100 puts.
		LongLongLinkedMap m = new LongLongLinkedMap(4, 1.0f);
		for (long k = 1; k <= 100; k++)
			m.put(k, k * 10);
		long sum = 0;
		Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = m.entries();
		while (en.hasMoreElements()) {
			LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
			sum += e.getKey();
			if (e.getKey() % 2 == 0 || e.getKey() == 99)
				m.remove(e.getKey());
			if (e.getKey() == 5)
				m.remove(7L); // beyond the next entry, which is already taken
		}
		// Every key but 7 is visited once: 5050 - 7. The size is 100 - 50 evens - 99 - 7 = 48.
		assertEquals(5050 - 7, sum);
		assertEquals(48, m.size());
		Enumeration<Long> keys = m.keys();
		for (long k = 1; k <= 97; k += 2) {
			if (k != 7)
				assertEquals(k, keys.nextElement().longValue());
		}
		assertFalse(keys.hasMoreElements());
	}

	@Test
	public void addNoOverKeepsTheMaxAndSumsSurviveGrowing() {
		// With a max of 2, key 3 is not added while full, so it reads 0, while existing key 1
		// still sums to 1 + 5 = 6.
		IntIntLinkedMap counts = new IntIntLinkedMap().setMax(2);
		counts.addNoOver(1, 1);
		counts.addNoOver(2, 1);
		counts.addNoOver(3, 1);
		counts.addNoOver(1, 5);
		assertEquals(6, counts.get(1));
		assertEquals(0, counts.get(3));

		IntIntMap sums = new IntIntMap(1, 1.0f);
		for (int i = 0; i < 50; i++)
			sums.add(i % 5, i);
		assertEquals(5, sums.size());
		// Key 0 receives i = 0, 5, ..., 45, which sum to 225; an absent key reads 0.
		assertEquals(0 + 5 + 10 + 15 + 20 + 25 + 30 + 35 + 40 + 45, sums.get(0));
		assertEquals(0, sums.get(9));
	}
}
