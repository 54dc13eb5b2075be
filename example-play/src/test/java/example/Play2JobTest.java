package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With -Dvalvadex.play2 the agent sends a profile per Play request, for a Java and a Scala action,
 * with the request's URL, method, host, client IP, user agent and headers, the error of an action
 * that throws, a call through play.libs.WS, and ends a transaction older than play2_max_active_time
 * with LOST_TRACE.
 */
public class Play2JobTest {
	@Test
	public void profilesJavaAndScalaActions() throws Exception {
		try (final AgentRun run = new AgentRun(new String[] { "-Dvalvadex.play2=2.4", "example.PlayApp" },
				"profile_http_header_enabled=true", "play2_max_active_time=5000", "_hook_socket_enabled=false")) {
			int slow = run.mark();
			Thread t = new Thread() {
				public void run() {
					try {
						run.get("/slow?ms=60000");
					} catch (Exception e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();

			assertTrue(profile(run, "/java", "200 hello from a Java action").contains("error=0,"));
			assertTrue(profile(run, "/scala", "200 hello from a Scala action").contains("error=0,"));
			int from = run.mark();
			assertTrue(profile(run, "/error", "500 ").matches(".*error=-?[1-9].*"));
			run.waitFor("ErrorSnapPack1 .*stack=java.lang.IllegalStateException: play example error", 30000, from);

			// a WS call is a step of its URL; the failure its handler gets is the transaction's error
			from = run.mark();
			assertEquals("200 status 200", run.get("/ws?url=http://127.0.0.1:" + run.port + "/java"));
			String ws = pack(run, "/ws", from).replaceAll(".*service=(-?\\d+),.*", "$1");
			String url = run.waitFor("TextRec\\{type=5, hash=-?\\d+, text=/java\\}", 30000, from);
			run.waitFor("HttpcStepX.*url=" + url.replaceAll(".*hash=(-?\\d+), text=/java.*", "$1") + ", host=-?\\d+, port=" + run.port, 30000, from);
			from = run.mark();
			assertEquals("200 status -1", run.get("/ws?url=http://127.0.0.1:" + AgentRun.freePort() + "/x"));
			run.waitFor("ProfilePack .*service=" + ws + ", .*error=-?[1-9]", 30000, from);

			assertTrue(pack(run, "/slow", slow).matches(".*error=-?[1-9].*"));
			run.waitFor("ErrorSnapPack1 .*stack=valvadex.error.LOST_TRACE", 30000, slow);
		}
	}

	/** The ProfilePack of a request to path, checked for the request's fields and header step. */
	private static String profile(AgentRun run, String path, String response) throws Exception {
		int from = run.mark();
		String got = run.get(path);
		assertTrue(got, got.startsWith(response));
		String pack = pack(run, path, from);
		assertTrue(pack, pack.matches(".*ipaddr=2130706433, .*userAgent=-?[1-9].*httpHost=-?[1-9]\\d*, httpMethod=-?[1-9].*"));
		run.waitFor("(desc=|^)Host=127\\.0\\.0\\.1:", 30000, from);
		run.waitFor("(desc=|^)User-Agent=Java/", 30000, from);
		return pack;
	}

	private static String pack(AgentRun run, String path, int from) throws Exception {
		String text = run.waitFor("TextPack .*text=" + path + "\\}", 30000, from);
		String hash = text.replaceAll(".*hash=(-?\\d+), text=" + path + "\\}.*", "$1");
		return run.waitFor("ProfilePack .*service=" + hash + ",", 30000, from);
	}
}
