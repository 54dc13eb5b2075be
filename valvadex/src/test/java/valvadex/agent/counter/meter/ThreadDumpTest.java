/*
 * Starts a trace context on the current thread with fixed SQL and HTTP call figures. It then
 * invokes the private static triggerThreadDump through reflection, with valvadex.home at a
 * temporary folder, and expects the file written under dump to show those figures on the
 * transaction's line.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ThreadDumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTransactionLineShowsItsSqlAndHttpcFigures() throws Exception {
		TraceContext ctx = new TraceContext(1) {
		};
		ctx.thread = Thread.currentThread();
		ctx.sql_count = 1;
		ctx.sql_time = 5;
		ctx.httpc_count = 2;
		ctx.httpc_time = 30;
		TraceContextManager.start(ctx);
		String home = System.getProperty("valvadex.home");
		System.setProperty("valvadex.home", tmp.getRoot().getPath());
		try {
			Method dump = ThreadDump.class.getDeclaredMethod("triggerThreadDump");
			dump.setAccessible(true);
			dump.invoke(null);
		} finally {
			if (home == null)
				System.clearProperty("valvadex.home");
			else
				System.setProperty("valvadex.home", home);
			// Ends the context registered by start, and does so in finally so that a failed dump
			// does not leave it registered.
			TraceContextManager.end(ctx.tx_threading_id);
		}
		File file = new File(tmp.getRoot(), "dump").listFiles()[0];
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("cpu: sql #1 5ms: httpc #2 30ms\n"));
	}
}
