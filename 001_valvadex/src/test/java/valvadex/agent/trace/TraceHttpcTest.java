package valvadex.agent.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;
import valvadex.agent.stat.StatError;
import valvadex.error.HTTPC_ERROR;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class TraceHttpcTest {
	private static final String URLCONN = "sun/net/www/protocol/http/HttpURLConnection";
	private final Configure conf = Configure.getInstance();
	/** The mtrace headers of the last request the server got. */
	private final Map<String, String> received = Collections.synchronizedMap(new HashMap<String, String>());
	private HttpServer server;
	private TraceContext ctx;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				received.clear();
				for (String key : new String[] { conf._trace_mtrace_caller_key, conf._trace_mtrace_callee_key,
						conf._trace_mtrace_info_key })
					received.put(key, ex.getRequestHeaders().getFirst(key));
				ex.sendResponseHeaders("/missing".equals(ex.getRequestURI().getPath()) ? 404 : 200, -1);
				ex.close();
			}
		});
		server.start();
		ctx = new TraceContext(1);
		ctx.thread = Thread.currentThread();
		ctx.txid = 77;
		ctx.start_time = System.currentTimeMillis();
		TraceContextManager.start(ctx);
	}

	@After
	public void tearDown() {
		TraceContextManager.end(ctx.tx_threading_id);
		server.stop(0);
	}

	/** What the code injected into HttpURLConnection.getInputStream does around the call. */
	private HttpcStepX call(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + server.getAddress().getPort() + path + "?q=1").openConnection();
		Object stat = TraceHttpc.startHttpc(URLCONN, "getInputStream", "()Ljava/io/InputStream;", conn, new Object[0]);
		Object ret = null;
		Throwable thr = null;
		try {
			ret = conn.getInputStream();
		} catch (IOException e) {
			thr = e;
		}
		TraceHttpc.endHttpc(stat, ret, thr);
		// getResponseCode after getInputStream reads the same exchange: not another call
		assertNull(TraceHttpc.startHttpc(URLCONN, "getInputStream", "()Ljava/io/InputStream;", conn, new Object[0]));
		Step[] steps = ctx.profile.getSteps();
		return (HttpcStepX) steps[steps.length - 1];
	}

	@Test
	public void callLeavesTargetAndStatusAndA404IsAnErrorWithItsReason() throws IOException {
		HttpcStepX ok = call("/ok");
		assertEquals(HashUtil.hash("/ok"), ok.url); // the path, without the query
		assertEquals(HashUtil.hash("127.0.0.1"), ok.host);
		assertEquals(server.getAddress().getPort(), ok.port);
		assertEquals(200, ok.status);
		assertEquals(0, ok.error);

		HttpcStepX missing = call("/missing");
		assertEquals(404, missing.status);
		long notFound = StatError.getInstance().addError(HTTPC_ERROR.instance, "Not Found (code 404)", 0, (Step[]) null,
				(byte) 4, 0);
		assertEquals(notFound, missing.error);
		assertEquals(notFound, ctx.error);
		assertEquals(2, ctx.httpc_count);
	}

	@Test
	public void mtraceHeadersOnlyWithAnMtidAndTheCalleeIdOnTheStep() throws IOException {
		boolean info = conf.stat_mtrace_enabled;
		conf.stat_mtrace_enabled = true;
		try {
			HttpcStepX plain = call("/a");
			assertNull(received.get(conf._trace_mtrace_caller_key));
			assertNull(received.get(conf._trace_mtrace_callee_key));
			assertNull(received.get(conf._trace_mtrace_info_key));
			assertEquals(0, plain.callee);

			ctx.mtid = 12345;
			HttpcStepX traced = call("/b");
			assertEquals(ctx.transfer(), received.get(conf._trace_mtrace_caller_key));
			assertEquals(ctx.transferInfo(), received.get(conf._trace_mtrace_info_key));
			assertNotEquals(0, traced.callee);
			assertEquals(Hexa32.toString32(traced.callee), received.get(conf._trace_mtrace_callee_key));
		} finally {
			conf.stat_mtrace_enabled = info;
		}
	}
}
