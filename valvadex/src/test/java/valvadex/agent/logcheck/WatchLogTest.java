/*
 * Watches a temporary log for FATAL and ERROR. Lines written before activate are ignored. A chunk
 * of matching lines yields one event, named after the first word in the words array that occurs in
 * the first matching line. Lines read while silent_time is still running are dropped rather than
 * reported later.
 */
package valvadex.agent.logcheck;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;

import valvadex.agent.net.TestQueue;

public class WatchLogTest {
	static void append(File f, String text) throws Exception {
		try (FileWriter w = new FileWriter(f, true)) {
			w.write(text);
		}
	}

	@Test
	public void firstWordOfTheFirstMatchingLineThenSilence() throws Exception {
		File f = File.createTempFile("watch", ".log");
		f.deleteOnExit();
		append(f, "FATAL before the watch\n");
		WatchLog w = new WatchLog("app");
		w.config("app", f);
		w.words = new String[] { "FATAL", "ERROR" };
		w.check_interval = 0;
		w.activate();
		try (TestQueue q = new TestQueue()) {
			append(f, "fine\nERROR and FATAL\nERROR again\n");
			w.process();
			assertEquals(Arrays.asList("app(FATAL)"), q.events());

			append(f, "FATAL while silent\n");
			w.process();
			w.silent_time = 0;
			w.process();
			assertEquals(0, q.events().size());
			append(f, "ERROR after\n");
			w.process();
			assertEquals(Arrays.asList("app(ERROR)"), q.events());
		}
	}
}
