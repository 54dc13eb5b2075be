/*
 * Checks HyperLogLog's distinct-value estimate: an empty sketch gives 0, and ten ids give exactly
 * 10. 10000 distinct multiples of 7919, each offered twice, land within 300 of 10000, so the
 * duplicates don't raise the estimate.
 */
package valvadex.util.cardinality;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HyperLogLogTest {
	@Test
	public void estimatesDistinctIds() {
		HyperLogLog small = new HyperLogLog();
		HyperLogLog large = new HyperLogLog();
		for (long id = 1; id <= 10000; id++) {
			large.offer(id * 7919);
			large.offer(id * 7919);
			if (id <= 10)
				small.offer(id);
		}
		assertEquals(0, new HyperLogLog().cardinality());
		assertEquals(10, small.cardinality());
		assertEquals(10000, large.cardinality(), 300);
	}
}
