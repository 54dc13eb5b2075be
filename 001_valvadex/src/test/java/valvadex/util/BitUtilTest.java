package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitUtilTest {
	@Test
	public void compositeKeepsBothHalves() {
		long v = BitUtil.composite(7, -2);
		assertEquals(0x00000007fffffffeL, v);
		assertEquals(7, BitUtil.getHigh(v));
		assertEquals(-2, BitUtil.getLow(v));
		v = BitUtil.composite(-1, Integer.MIN_VALUE);
		assertEquals(-1, BitUtil.getHigh(v));
		assertEquals(Integer.MIN_VALUE, BitUtil.getLow(v));
	}
}
