/*
 * Drives TraceHttpc's startHttpc and endHttpc pair against a local HttpServer, with a trace
 * context started on the test thread before each test and ended after it. Calls go either through
 * a real HttpURLConnection or through a hooked method that takes the URL as its first argument.
 * Each test reads the HttpcStepX left last in the profile to check target, status, errors, mtrace
 * headers and mtrace_rate sampling.
 */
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
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.stat.StatError;
import valvadex.error.HTTPC_ERROR;
import valvadex.error.SLOW_HTTPC;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class TraceHttpcTest {
	/**
	 * An internal class name with slashes, the form startHttpc receives for the instrumented
	 * class.
	 */
	private static final String URLCONN = "sun/net/www/protocol/http/HttpURLConnection";
	private final Configure conf = Configure.getInstance();
	/** The mtrace headers of the last request the server got. */
	private final Map<String, String> received = Collections.synchronizedMap(new HashMap<String, String>());
	private HttpServer server;
	private TraceContext ctx;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Clearing first makes a header this request lacks show as null instead of a value
				// left from an earlier request.
				received.clear();
				for (String key : new String[] { conf._trace_mtrace_caller_key, conf._trace_mtrace_callee_key,
						conf._trace_mtrace_info_key })
					received.put(key, ex.getRequestHeaders().getFirst(key));
				// A length of -1 sends no body; /missing answers 404 so that the error path can be
				// tested.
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
		// The object startHttpc returns is passed unchanged to endHttpc.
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
		// The same exception and message give the same error id, so the test recomputes the id the
		// 404 must have produced.
		long notFound = StatError.getInstance().addError(HTTPC_ERROR.instance, "Not Found (code 404)", 0, (Step[]) null,
				(byte) 4, 0);
		assertEquals(notFound, missing.error);
		assertEquals(notFound, ctx.error);
		// Both calls of this test count, the 404 included.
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
			// Without an mtid, no header is sent and the step gets no callee id.
			assertEquals(0, plain.callee);

			ctx.mtid = 12345;
			HttpcStepX traced = call("/b");
			// With an mtid, the headers carry the context's transfer values and the step's callee
			// id as a Hexa32 string.
			assertEquals(ctx.transfer(), received.get(conf._trace_mtrace_caller_key));
			assertEquals(ctx.transferInfo(), received.get(conf._trace_mtrace_info_key));
			assertNotEquals(0, traced.callee);
			assertEquals(Hexa32.toString32(traced.callee), received.get(conf._trace_mtrace_callee_key));
		} finally {
			conf.stat_mtrace_enabled = info;
		}
	}

	/** A call through a method named in hook_httpc_patterns, its first argument the URL. */
	private HttpcStepX hooked(String url, Throwable thr) {
		Object stat = TraceHttpc.startHttpc("x/Client", "get", "(Ljava/lang/String;)V", null, new Object[] { url });
		TraceHttpc.endHttpc(stat, null, thr);
		Step[] steps = ctx.profile.getSteps();
		return (HttpcStepX) steps[steps.length - 1];
	}

	@Test
	public void thrownBeforeSlowAndTheTransactionKeepsItsFirstError() {
		int max = conf.profile_error_httpc_time_max;
		conf.profile_error_httpc_time_max = -1; // every call is slow
		// Resetting the bucket first leaves only this test's two calls in it.
		MeterHTTPC.getInstance().getAndResetBucket();
		try {
			IOException refused = new IOException("refused");
			long refusedId = StatError.getInstance().addError(refused, "refused", 0, (Step[]) null, (byte) 4, 0);
			assertEquals(refusedId, hooked("http://h:81/p", refused).error);
			assertEquals(StatError.getInstance().addError(SLOW_HTTPC.instance, SLOW_HTTPC.instance.getMessage(), 0, (Step[]) null, (byte) 4, 0),
					hooked("http://h:81/q", null).error);
			// The context keeps the refused id from the first call, although the second call also
			// failed.
			assertEquals(refusedId, ctx.error);
			MeterHTTPC.Bucket b = MeterHTTPC.getInstance().getAndResetBucket();
			assertEquals(2, b.count);
			// The meter counts both calls as errors, the thrown one and the slow one.
			assertEquals(2, b.error);
		} finally {
			conf.profile_error_httpc_time_max = max;
		}
	}

	@Test
	public void mtraceRateGivesItsShareOfTransactionsAnMtidDecidedOnce() {
		int rate = conf.mtrace_rate;
		// of the counter values 1..20, how many give an mtid at rates 5, 10, 20 .. 100
		int[] expected = { 0, 2, 4, 8, 9, 10, 14, 15, 16, 18, 20 };
		try {
			for (int i = 0; i < expected.length; i++) {
				conf.mtrace_rate = i == 0 ? 5 : i * 10;
				// Resetting check_seq gives every rate the same counter values, so the expected
				// counts stay fixed.
				TraceHttpc.check_seq = 0;
				int n = 0;
				for (int k = 0; k < 20; k++) {
					ctx.mtid = 0;
					// Clearing httpc_checked and mtid makes each call decide afresh, as a new
					// transaction would.
					ctx.httpc_checked = false;
					TraceHttpc.startHttpc("x/Client", "get", "()V", null, new Object[0]);
					if (ctx.mtid != 0)
						n++;
				}
				assertEquals("mtrace_rate " + conf.mtrace_rate, expected[i], n);
			}
			// once per transaction, and an mtid from the caller's headers is kept
			ctx.mtid = 0;
			TraceHttpc.startHttpc("x/Client", "get", "()V", null, new Object[0]);
			// httpc_checked is still set from the last loop call, so no new decision is made and
			// mtid stays 0.
			assertEquals(0, ctx.mtid);
			ctx.httpc_checked = false;
			ctx.mtid = 42;
			TraceHttpc.startHttpc("x/Client", "get", "()V", null, new Object[0]);
			assertEquals(42, ctx.mtid);
			// check_seq stopped at 20: neither the already-checked call nor the call with mtid 42
			// advanced it.
			assertEquals(20, TraceHttpc.check_seq);
		} finally {
			conf.mtrace_rate = rate;
		}
	}
}
