package example;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * What a request calls out to becomes steps of its profile: HTTP calls through the JDK's
 * HttpURLConnection, socket connects and file opens. A failed call is an error with its event, and
 * the called application names its caller.
 */
public class HttpcJobTest {
	/** The hash the agent sent with a text of the type. */
	private static String hash(AgentRun run, int type, String text) throws InterruptedException {
		String rec = "TextRec\\{type=" + type + ", hash=(-?\\d+), text=" + Pattern.quote(text) + "\\}";
		Matcher m = Pattern.compile(rec).matcher(run.waitFor(rec, 30000));
		m.find();
		return m.group(1);
	}

	@Test
	public void callsSocketsAndFilesAreStepsOfTheRequest() throws Exception {
		// another application, answering 404 with its reason
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		other.start();
		try (AgentRun run = new AgentRun("mtrace_rate=100", "stat_mtrace_enabled=true", "httpc_event_enabled=true")) {
			// HttpURLConnection, a JDK class, is hooked once its first load has been seen
			run.get("/call?path=/hello");
			run.waitFor("async hook sun.net.www.protocol.http.HttpURLConnection", 30000);

			int from = run.mark();
			assertEquals("200 status 200", run.get("/call?path=/hello"));
			String target = "url=" + hash(run, 5, "/hello") + ", host=" + hash(run, 6, "127.0.0.1") + ", port=" + run.port;
			String call = run.waitFor("HttpcStepX.*" + target + ", status=200, error=0, callee=-?[1-9]", 30000, from);
			String callee = call.replaceAll(".*callee=(-?\\d+).*", "$1");
			run.waitFor("TxRecord\\{seq=" + callee + ", .*mtid=-?[1-9]\\d*, mdepth=1, mcaller_txid=-?[1-9]\\d*, mcaller_pcode=1, "
					+ "mcaller_spec=0, mcaller_url=" + hash(run, 16, "/call"), 30000, from);

			from = run.mark();
			int port = other.getAddress().getPort();
			assertEquals("200 status 404", run.get("/call?path=" + URLEncoder.encode("http://127.0.0.1:" + port + "/missing", "UTF-8")));
			run.waitFor("EventPack .*title=HTTP_ERROR, message=/missing status=404 reason=Not Found, .*host="
					+ hash(run, 6, "127.0.0.1") + ", port=" + port, 30000, from);
			run.waitFor("HttpcStepX.*port=" + port + ", status=404, error=-?[1-9]", 30000, from);
			run.waitFor("SocketStep.*port=" + port + ", error=0", 30000, from);
			run.waitFor("CounterPack1 .*httpc_count=[1-9]\\d*, httpc_error=[1-9]", 30000, from);

			from = run.mark();
			run.get("/file");
			run.waitFor("MessageStep.*hash=" + hash(run, 8, "FileReadOpen") + ", .*desc=pom.xml", 30000, from);
			run.waitFor("MessageStep.*hash=" + hash(run, 8, "FileWriteOpen") + ", .*desc=.*example-file", 30000, from);
		} finally {
			other.stop(0);
		}
	}
}
