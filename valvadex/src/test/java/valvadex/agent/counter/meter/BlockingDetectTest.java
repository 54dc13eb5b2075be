/*
 * Points valvadex.home at a temporary directory and saves a BlockingDetect table. A save within
 * the first hour writes nothing, and a save with last_save_time cleared writes the file. A fresh
 * instance must load the same rows, and saving an unchanged table must not write again.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.value.ListValue;

public class BlockingDetectTest {
	@Test
	public void savesAtMostHourlyAndLoadsTheEntriesBackAtStart() throws Exception {
		Configure conf = Configure.getInstance();
		File home = Files.createTempDirectory("blocking").toFile();
		String old = System.getProperty("valvadex.home");
		// The old property value is kept so that finally can restore or clear it, and the saved
		// file stays inside the temporary directory.
		System.setProperty("valvadex.home", home.getPath());
		conf.blocking_detect_enabled = true;
		File file = new File(home, conf.blocking_detect_file);
		try {
			BlockingDetect b = new BlockingDetect();
			b.add(7, "/slow", 1000L, 12000);
			b.add(-3, "/wait", 2000L, 15000);
			b.save();
			// the first save comes an hour after start
			assertFalse(file.exists());
			// Zeroing last_save_time makes the hour count as passed.
			b.last_save_time = 0;
			b.save();
			assertTrue(file.exists());

			BlockingDetect next = new BlockingDetect();
			next.load();
			assertEquals(2, ((ListValue) next.getList(null).get("url")).size());
			assertEquals(b.getList(null).toString(), next.getList(null).toString());

			// an unchanged table is not written again
			file.delete();
			b.last_save_time = 0;
			b.save();
			assertFalse(file.exists());
		} finally {
			conf.blocking_detect_enabled = false;
			if (old == null)
				System.clearProperty("valvadex.home");
			else
				System.setProperty("valvadex.home", old);
			file.delete();
			home.delete();
		}
	}
}
