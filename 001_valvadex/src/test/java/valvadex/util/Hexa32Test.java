package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Hexa32Test {
	@Test
	public void roundTripsAnyLongAndRejectsBadText() {
		long[] values = { 0, 1, -1, 12345, Long.MAX_VALUE, Long.MIN_VALUE, -8070450532247928832L };
		for (long v : values) {
			String s = Hexa32.toString32(v);
			assertTrue(s, s.matches("[0-9a-v]+"));
			assertEquals(v, Hexa32.toLong32(s));
		}
		for (String bad : new String[] { "", "-5", "xyz!", "1,2", "10000000000000" }) {
			try {
				Hexa32.toLong32(bad);
				fail(bad);
			} catch (NumberFormatException e) {
			}
		}
	}
}
