package example;

import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.io.File;

import org.junit.Test;

/**
 * The agent attached to the example application reports to the collector stand-in, and a change to
 * valvadex.conf is applied without a restart.
 */
public class AttachJobTest {
	@Test
	public void reportsBootTextsAndCounters() throws Exception {
		try (AgentRun run = new AgentRun()) {
			run.waitFor("ParamPack .*valvadex.boot.start=premain", 10000);
			run.waitFor("TextPack .*type=13, hash=-?\\d+, text=JA-", 10000);
			String counter = run.waitFor("CounterPack1 .*heap_use=[1-9]", 20000);
			assertTrue(counter, counter.matches(".*thread_total=[1-9].*"));

			try (FileWriter w = new FileWriter(new File(run.home, "valvadex.conf"), true)) {
				w.write("counter_enabled=false\n");
			}
			run.waitFor("CounterPack1 .*heap_use=0,", 30000, run.mark());
		}
	}
}
