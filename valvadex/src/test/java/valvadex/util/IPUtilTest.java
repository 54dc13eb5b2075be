/*
 * Checks that IPUtil turns dotted IPv4 text into an int and back, and maps null or malformed input
 * to 0 or four zero bytes.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IPUtilTest {
	@Test
	public void convertsBetweenTextBytesAndInt() {
		int ip = IPUtil.toInt("192.168.0.255");
		// 192, 168, 0 and 255 are c0, a8, 00 and ff in hex, so the first octet is the high byte.
		assertEquals(0xc0a800ff, ip);
		assertEquals("192.168.0.255", IPUtil.toString(ip));
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 0, (byte) 255 }, IPUtil.toBytes(" 192.168.0.255 "));
		// The IPv6 form "::1" counts as malformed too.
		for (String bad : new String[] { null, "", "1.2.3", "1.2.3.4.5", "1.2.3.256", "a.b.c.d", "::1" }) {
			assertEquals(bad, 0, IPUtil.toInt(bad));
			assertArrayEquals(new byte[4], IPUtil.toBytes(bad));
		}
	}
}
