package valvadex.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void repeatsInsideTheIntervalAreDropped() {
		assertTrue(Logger.allowed("T1", 10, 1000));
		assertFalse(Logger.allowed("T1", 10, 10999));
		assertTrue(Logger.allowed("T2", 10, 10999));
		assertTrue(Logger.allowed("T1", 10, 11000));
		assertTrue(Logger.allowed("T3", 0, 5));
		assertTrue(Logger.allowed("T3", 0, 5));
	}
}
