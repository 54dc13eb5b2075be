package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * The example's HTTP transactions at the collector: a request's profile with the steps TRACE
 * added on two threads, a failing request's error, the counter's service figures, a blocked URL.
 */
public class HttpJobTest {
	@Test
	public void tracesRequests() throws Exception {
		try (AgentRun run = new AgentRun("throttle_blocking_url=/blocked")) {
			assertEquals("200 traced", run.get("/trace"));
			int url = HashUtil.hash("/trace");
			run.waitFor("TextPack .*type=1, hash=" + url + ", text=/trace}", 20000);
			String p = run.waitFor("ProfilePack .*service=" + url + ",", 20000);
			assertTrue(p, p.matches(".*\\{pcode=\\d+, oid=-?\\d+, time=[1-9].*, elapsed=\\d+, .*ipaddr=2130706433, .*"
					+ "userAgent=-?[1-9].*, status=200, error=0, cpuTime=\\d+, .*"));
			// TRACE.profile on the servlet thread, then on the pool thread the transaction was handed to
			run.waitFor(" MessageStep\\{index=0, .*value=1, desc=servlet", 20000);
			run.waitFor(" MessageStep\\{index=1, .*value=2, desc=worker", 20000);

			int from = run.mark();
			assertTrue(run.get("/error").startsWith("500 "));
			int err = HashUtil.hash("/error");
			String snap = run.waitFor("ErrorSnapPack1 .*service=" + err + ",", 20000, from);
			assertTrue(snap, snap.contains("stack=java.lang.IllegalStateException: example failure"));
			run.waitFor("ProfilePack .*service=" + err + ", .*status=500, error=-?[1-9]", 20000, from);
			String counter = run.waitFor("CounterPack1 .*service_count=[1-9]\\d*, service_error=1,", 20000, from);
			assertFalse(counter, counter.contains("tps=0.0,"));
			run.waitFor("HitMapPack1 .*error=\\[[^\\]]*[1-9]", 20000, from);

			assertEquals("403 request blocked!!", run.get("/blocked"));
		}
	}
}
