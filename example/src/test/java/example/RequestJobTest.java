/*
 * Starts the agent and sends a 15-second /slow request from a background thread, then drives
 * console commands and checks each answer: active until /slow is listed, config and config-text
 * for the collector port, config-save from a file written into run.home, and dump of a file that
 * does not exist.
 */
package example;

import org.junit.Test;

/**
 * Requests typed at the collector's console reach the agent and come back answered.
 */
public class RequestJobTest {
	@Test
	public void answersTheCollectorsRequests() throws Exception {
		try (final AgentRun run = new AgentRun()) {
			new Thread() {
				public void run() {
					try {
						run.get("/slow?ms=15000");
					} catch (Exception e) {
					}
				}
			}.start();
			// the slow request shows among the active transactions once it has started
			for (int i = 0;; i++) {
				// The mark is taken before each send so the waits below search only output that
				// follows it.
				int at = run.mark();
				run.send("active");
				run.waitFor("answer #\\d+ active", 20000, at);
				try {
					run.waitFor("\t/slow\t", 1000, at);
					break;
				} catch (AssertionError e) {
					// Eleven one-second looks (i from 0 to 10) are allowed before the last
					// AssertionError is rethrown.
					if (i == 10)
						throw e;
				}
			}
			int from = run.mark();
			run.send("config");
			run.waitFor("_counter_interval\\s+5000\\s+5000", 20000, from);
			run.send("config-text");
			run.waitFor("valvadex.server.port=" + run.collectorPort, 20000, from);
			java.io.File text = new java.io.File(run.home, "new.conf");
			java.nio.file.Files.write(text.toPath(), ("valvadex.server.port=" + run.collectorPort
					+ "\n_enable_boot_scan=false\nstat_ip_enabled=false\n").getBytes());
			run.send("config-save " + text);
			run.send("config-text");
			run.waitFor("^stat_ip_enabled=false", 20000, from);
			run.send("dump valvadex-none.wdmp");
			run.waitFor("answer #\\d+ dump: \\(none\\)", 20000, from);
		}
	}
}
