package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilTest {
	// The collector keeps these values: they must never change (FNV-1a 32 over UTF-8).
	@Test
	public void hashIsFixed() {
		assertEquals(0, HashUtil.hash(null));
		assertEquals(0, HashUtil.hash(""));
		assertEquals(0xe40c292c, HashUtil.hash("a"));
		assertEquals(0xbf9cf968, HashUtil.hash("foobar"));
		assertEquals(0xe666d481, HashUtil.hash("\ud55c\uae00"));
	}
}
