/*
 * Tests the servlet tracing hooks end to end. A child class loader defines HttpServlet from bytes
 * passed through AgentTransformer, so calling service on Hello runs through the injected hooks.
 * get drives one GET by reflection with proxy request and response objects and records each
 * response call, then the written body. The other tests call TraceMain's start and end hooks
 * directly. All tests share the singleton Configure, so a test that changes a flag restores it in
 * finally. Per-URL counters are read from StatTranx by the URL's hash.
 */
package valvadex.agent.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.stat.StatTranx;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IPUtil;

/** HttpServlet rewritten by the agent, called with stand-in requests; a sent profile counts in StatTranx. */
public class TraceMainTest {
	/**
	 * The agent's singleton, so a setting changed here is seen by the hooks under test and stays
	 * changed for later tests until reset.
	 */
	static Configure conf = Configure.getInstance();
	/**
	 * Hello as defined by the child loader; its superclass is the transformed HttpServlet, not the
	 * one this test class was compiled against.
	 */
	static Class<?> servlet;

	/**
	 * Marks whether the servlet body ran: a request stopped before doGet leaves no "setHeaderran"
	 * entry in the recorded calls.
	 */
	public static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) {
			res.setHeader("ran", "yes");
		}
	}

	/** HttpServlet (rewritten) and Hello come from a child loader, the rest from the test's. */
	@BeforeClass
	public static void load() throws Exception {
		conf.reload(); // the settings derived from the defaults (static contents, forward flags)
		final ClassLoader parent = TraceMainTest.class.getClassLoader();
		servlet = new ClassLoader(parent) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Hello must be defined here too: if the parent defined it, it would extend the
				// untransformed HttpServlet.
				boolean base = name.equals(HttpServlet.class.getName());
				if (base == false && name.equals(Hello.class.getName()) == false)
					return super.loadClass(name, resolve);
				// Locking per name and checking findLoadedClass first returns an already defined
				// class instead of defining the same name twice, which defineClass rejects with a
				// LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null)
						return c;
					try {
						// The class file is read from the parent's resources by its slash path,
						// e.g. "javax/servlet/http/HttpServlet.class".
						byte[] b = FileUtil.readAll(parent.getResourceAsStream(name.replace('.', '/') + ".class"));
						if (base)
							b = AgentTransformer.getInstance().transform(this, "javax/servlet/http/HttpServlet", null, null, b);
						return defineClass(name, b, 0, b.length);
					} catch (Exception e) {
						// A read or transform failure surfaces as ClassNotFoundException with the
						// cause kept, which fails the @BeforeClass.
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		}.loadClass(Hello.class.getName());
	}

	/** Runs Hello.service for GET uri; returns the response calls, then the body. */
	static List<String> get(final String uri) throws Throwable {
		final List<String> out = new ArrayList<String>();
		final StringWriter body = new StringWriter();
		// The request answers only the URI, "GET" and a remote address; every other method returns
		// null.
		Object req = proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("getRequestURI"))
					return uri;
				if (n.equals("getMethod"))
					return "GET";
				if (n.equals("getRemoteAddr"))
					return "10.1.2.3";
				return null;
			}
		});
		Object res = proxy(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// Each call is logged as its name plus its first argument, e.g. setStatus(503)
				// becomes "setStatus503" and setHeader("ran", "yes") becomes "setHeaderran"; a
				// call with no arguments logs the bare name.
				out.add(m.getName() + (a == null ? "" : a[0]));
				return m.getName().equals("getWriter") ? new PrintWriter(body) : m.getName().equals("getStatus") ? 200 : null;
			}
		});
		try {
			// Reflection is needed because this Hello class comes from the child loader;
			// service(ServletRequest, ServletResponse) is the inherited entry that dispatches to
			// doGet.
			servlet.getMethod("service", ServletRequest.class, ServletResponse.class).invoke(servlet.newInstance(), req, res);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			// The body is appended in finally, so it is always the last element, which throttle
			// reads with out.get(out.size() - 1).
			out.add(body.toString());
		}
		return out;
	}

	static Object proxy(Class<?> type, InvocationHandler h) {
		// The interfaces resolve to the same classes in the child loader, because it delegates
		// every name except its two to this loader.
		return Proxy.newProxyInstance(TraceMainTest.class.getClassLoader(), new Class[] { type }, h);
	}

	static TransactionRec stat(String url) {
		return StatTranx.getInstance().getService(HashUtil.hash(url));
	}

	@Test
	public void throttle() throws Throwable {
		try {
			conf.throttle_enabled = true;
			// With a limit of -1 the request is rejected: the test expects status 503, the
			// configured rejection message as the body, and no doGet.
			conf.throttle_limit = -1;
			List<String> out = get("/rejected");
			assertFalse(out.contains("setHeaderran"));
			assertTrue(out.contains("setStatus503"));
			assertEquals(conf.throttle_rejected_message, out.get(out.size() - 1));
			// A rejected request still counts once in its URL's stats and leaves no trace context
			// on the thread.
			assertEquals(1, stat("/rejected").count);
			assertNull(TraceContextManager.getLocalContext());
		} finally {
			conf.throttle_enabled = false;
			conf.throttle_limit = 10000;
		}
	}

	@Test
	public void helperEndEndsOnlyTheTransactionItsStartOpened() {
		// startService opens the transaction first, so the helperStart inside it doesn't own it
		// and helperEnd leaves it open until endService.
		TraceHttpc.Stat st = (TraceHttpc.Stat) TraceMain.startService("x/Svc", "run", "()V", null, null);
		TraceMain.helperStart("x.Helper.begin");
		TraceMain.helperEnd(null);
		assertFalse(st.ctx.closed);
		TraceMain.endService(st, null, null);

		// With no transaction on the thread, helperStart opens one itself, and helperEnd closes it
		// and clears the thread's context.
		TraceMain.helperStart("x.Helper.begin");
		TraceContext ctx = TraceContextManager.getLocalContext();
		TraceMain.helperEnd(null);
		assertTrue(ctx.closed);
		assertNull(TraceContextManager.getLocalContext());
	}

	@Test
	public void ignoredUrlAndStaticContents() throws Throwable {
		// The ignore set holds URL hashes: the ignored URL still reaches doGet but adds nothing to
		// its stats.
		conf.trace_ignore_url_set.put(HashUtil.hash("/ignored"));
		assertTrue(get("/ignored").contains("setHeaderran"));
		assertEquals(0, stat("/ignored").count);

		// The cases show that the extension must end the URI and match exactly: "/a.js/b" and
		// ".jsp" do not count.
		assertTrue(TraceMain.isStaticContents("/a/b.js"));
		assertFalse(TraceMain.isStaticContents("/a.js/b"));
		assertFalse(TraceMain.isStaticContents("/a/b"));
		assertFalse(TraceMain.isStaticContents("/a/b.jsp"));
	}

	@Test
	public void requestHeadersAndParametersInTheTransaction() {
		final Map<String, String> h = new LinkedHashMap<String, String>();
		// Three comma-separated parts, read as mtid, depth and caller txid; the hex-like parts are
		// compared through Hexa32.toLong32.
		h.put("x-wtap-mst", "7abc,2,5def");
		// Caller pcode, spec and URL, in that order.
		h.put("x-wtap-inf", "99,spec,GET /front");
		h.put("x-wtap-tx", "k1");
		h.put("X-Forwarded-For", "10.9.9.8, 10.1.1.1");
		final String[] uri = { "/called" };
		Object req = proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("getHeaderNames") || n.equals("getParameterNames"))
					return Collections.enumeration(Arrays.asList("x-wtap-tx"));
				return n.equals("getRequestURI") ? uri[0] : n.equals("getHeader") || n.equals("getParameter") ? h.get(a[0]) : null;
			}
		});
		conf.stat_mtrace_enabled = conf.profile_http_header_enabled = conf.profile_http_parameter_enabled = true;
		conf.trace_http_client_ip_header_key = "X-Forwarded-For";
		try {
			TraceHttpc.Stat st = (TraceHttpc.Stat) TraceMain.startHttpService(req, null);
			TraceMain.endHttpService(st, null);
			TraceContext ctx = st.ctx;
			assertEquals(Hexa32.toLong32("7abc"), ctx.mtid);
			assertEquals(2, ctx.mdepth);
			assertEquals(Hexa32.toLong32("5def"), ctx.mcaller_txid);
			assertEquals(Hexa32.toLong32("k1"), ctx.txid);
			assertEquals(99, ctx.mcaller_pcode);
			assertEquals("spec", ctx.mcaller_spec);
			assertEquals("GET /front", ctx.mcaller_url);
			assertEquals(IPUtil.toInt("10.9.9.8"), ctx.remoteIp);
			Step[] steps = ctx.profile.getSteps();
			// The header step comes first and the parameter step second, with each pair written as
			// "name=value\n".
			assertEquals("x-wtap-tx=k1\n", ((MessageStep) steps[0]).desc);
			assertEquals(HashUtil.hash("HTTP-HEADERS"), ((MessageStep) steps[0]).hash);
			assertEquals(HashUtil.hash("HTTP-PARAMETERS"), ((MessageStep) steps[1]).hash);

			// a static content's request takes no mtrace headers
			uri[0] = "/a/b.css";
			st = (TraceHttpc.Stat) TraceMain.startHttpService(req, null);
			TraceMain.endHttpService(st, null);
			// A static content's request keeps mtid at 0 even though the same headers are sent.
			assertEquals(0, st.ctx.mtid);
		} finally {
			conf.stat_mtrace_enabled = conf.profile_http_header_enabled = conf.profile_http_parameter_enabled = false;
			conf.trace_http_client_ip_header_key = "";
		}
	}
}
