/*
 * Turns hooked calls into transactions and profile steps. startHttpService, startService,
 * startTraceHelper, helperStart and startJsp open a TraceContext through newContext and register
 * it with TraceContextManager, unless the thread already has one; there startJsp and
 * startTraceHelper push a method step instead, and the others add nothing. Each start returns a
 * handle that its end entry must get back, and the handle's type picks the path: a TraceHttpc.Stat
 * closes the transaction through endTx, a StepStat pops the step through endMethod. endTx runs
 * once per context: it counts the error, builds and sends the ProfilePack, feeds the meters and
 * releases the context.
 */
package valvadex.agent.trace;

import java.io.PrintWriter;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.task.ds.ReflectUtil;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.error.CONNECTION_NOT_CLOSE;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Entry points of the injected code: transactions (HTTP, service, helper), method steps,
 * captures and leaks. Each entry catches Throwable, so the hooked method runs unchanged. The stat
 * of a transaction is a TraceHttpc.Stat; that of a step inside one is a StepStat.
 */
public class TraceMain {
	private static Configure conf = Configure.getInstance();

	/** Returned by startHttpService for a blocked or rejected request, already answered. */
	private static final Object BLOCKED = new Object();

	/**
	 * Handle for one method step: endMethod needs the context for the elapsed time and the same
	 * step object that startMethod pushed.
	 */
	static class StepStat {
		final TraceContext ctx;
		final MessageStep step;

		StepStat(TraceContext ctx, MessageStep step) {
			this.ctx = ctx;
			this.step = step;
		}
	}

	/** The servlet hooks return at once when this is true. */
	public static boolean isBlocked(Object stat) {
		return stat == BLOCKED;
	}

	public static Object startHttpService(Object req, Object res) {
		try {
			// Returning null leaves the request untraced; endHttpService then passes the null
			// handle to endMethod, which ignores it.
			if (conf.transaction_enabled == false || req == null)
				return null;
			TraceContext cur = TraceContextManager.getLocalContext();
			if (cur != null) {
				// a forward or include on the same thread: no second transaction
				cur.recursive_exec++;
				// The alert fires once per context, when recursive_exec first passes
				// recursive_max; e.g. with recursive_max 5 it fires when the count reaches 6.
				if (cur.recursive_exec > conf.recursive_max && cur.recursive_alerted == false) {
					cur.recursive_alerted = true;
					Alert.recursive(cur.service_hash, cur.service_name, cur.remoteIp, cur.recursive_exec);
				}
				return null;
			}
			String uri = (String) ReflectUtil.call(req, "getRequestURI", null, null);
			// The service name is the URI after ServiceURLPatternDetector.normalize, or No-Url
			// when the request gives no URI.
			String url = uri == null ? "No-Url" : ServiceURLPatternDetector.normalize(uri);
			if (conf._has_transaction_name_key) {
				String name = header(req, conf.trace_transaction_name_header_key);
				if (name == null && StringUtil.isNotEmpty(conf.trace_transaction_name_key))
					name = (String) ReflectUtil.call(req, "getParameter", String.class, conf.trace_transaction_name_key);
				// A name taken from the configured header, or else from the configured request
				// parameter, is appended after '#'; e.g. /order with name pay becomes /order#pay,
				// a service of its own.
				if (name != null)
					url = url + "#" + name;
			}
			// The ignore checks test the final name, so a '#' suffix changes the hash looked up in
			// the set.
			if (conf.trace_ignore_url_set.contains(HashUtil.hash(url))
					|| (conf._is_trace_ignore_url_prefix && url.startsWith(conf.trace_ignore_url_prefix)))
				return null;

			TraceContext ctx = newContext();
			ctx.service_name = url;
			ctx.service_hash = HashUtil.hash(url);
			String ip = header(req, conf.trace_http_client_ip_header_key);
			if (ip != null && ip.indexOf(',') > 0)
				ip = ip.substring(0, ip.indexOf(','));
			if (ip == null)
				ip = (String) ReflectUtil.call(req, "getRemoteAddr", null, null);
			ctx.remoteIp = ip == null ? 0 : IPUtil.toInt(ip.trim());
			// A blocked request is answered here and returns before the context is registered, so
			// no profile is sent for it.
			if (Throttle.isBlocking(ctx.service_hash, ctx.remoteIp)) {
				reply(res, 403, conf._throttle_blocked_forward_ok ? conf.throttle_blocked_forward : null,
						conf.throttle_blocked_message);
				return BLOCKED;
			}

			ctx.isStaticContents = isStaticContents(url);
			ctx.http_method = (String) ReflectUtil.call(req, "getMethod", null, null);
			ctx.http_query = (String) ReflectUtil.call(req, "getQueryString", null, null);
			ctx.http_content_type = (String) ReflectUtil.call(req, "getContentType", null, null);
			ctx.http_url = (StringBuffer) ReflectUtil.call(req, "getRequestURL", null, null);
			ctx.http_host = header(req, "Host");
			if (ctx.http_host != null) {
				ctx.http_host_hash = HashUtil.hash(ctx.http_host);
				DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
			}
			ctx.userAgentString = header(req, "User-Agent");
			if (ctx.userAgentString != null) {
				ctx.userAgent = HashUtil.hash(ctx.userAgentString);
				DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
			}
			if (conf.trace_referer_enabled) {
				String referer = header(req, "Referer");
				if (referer != null) {
					ctx.referer = HashUtil.hash(referer);
					DataTextAgent.REFERER.add(ctx.referer, referer);
				}
			}
			ctx.userToken = userToken(req, ctx.remoteIp);
			MeterUsers.add(ctx.userToken);
			// Requests for static contents never take the caller's transfer headers.
			if (ctx.isStaticContents == false) {
				String caller = header(req, conf._trace_mtrace_caller_key);
				if (caller != null) {
					ctx.setTransfer(caller);
					if (conf.stat_mtrace_enabled) {
						String info = header(req, conf._trace_mtrace_info_key);
						if (info != null && info.length() > 0)
							ctx.setTransferInfo(info);
					}
					String myid = header(req, conf._trace_mtrace_callee_key);
					// The callee header sets this context's txid only when the caller header is
					// present.
					if (myid != null)
						ctx.setTxid(myid);
				}
			}

			// Rejection needs all three: throttling on, more contexts active than throttle_limit,
			// and Throttle.isPassing refusing the service. The rejected request still goes through
			// endTx with status 503 and rejected true, so its profile is sent.
			if (conf.throttle_enabled && TraceContextManager.size() > conf.throttle_limit
					&& Throttle.isPassing(ctx.service_hash, url) == false) {
				reply(res, 503, conf._throttle_rejected_forward_ok ? conf.throttle_rejected_forward : null,
						conf.throttle_rejected_message);
				if (conf.reject_event_enabled)
					Alert.rejected(ctx.service_hash, url, ctx.remoteIp);
				ctx.status = 503;
				endTx(ctx, null, true);
				return BLOCKED;
			}
			// A null prefix matches every URL.
			if (conf.profile_http_header_enabled && prefixed(url, conf.profile_http_header_url_prefix))
				message(ctx, "HTTP-HEADERS",
						lines(req, "getHeader", (Enumeration<?>) ReflectUtil.call(req, "getHeaderNames", null, null)));
			if (conf.profile_http_parameter_enabled && prefixed(url, conf.profile_http_parameter_url_prefix)) {
				String[] keys = conf.profile_http_parameter_keys;
				// Without configured keys, every parameter name the request reports is listed.
				Enumeration<?> en = keys == null ? (Enumeration<?>) ReflectUtil.call(req, "getParameterNames", null, null)
						: Collections.enumeration(Arrays.asList(keys));
				message(ctx, "HTTP-PARAMETERS", lines(req, "getParameter", en));
			}
			// The context is registered with the manager only here, after the ignore, block and
			// reject checks have passed.
			TraceContextManager.start(ctx);
			return new TraceHttpc.Stat(ctx, req, res);
		} catch (Throwable t) {
			Logger.println("A130", 10, "http service start", t);
			return null;
		}
	}

	public static void endHttpService(Object stat, Throwable thr) {
		// A handle that is not a transaction is null or a StepStat from startJsp's method branch,
		// and endMethod deals with both.
		if (stat instanceof TraceHttpc.Stat == false) {
			endMethod(stat, thr);
			return;
		}
		TraceHttpc.Stat s = (TraceHttpc.Stat) stat;
		// getStatus is called by reflection; a result that is not an Integer leaves the status as
		// it was.
		Object status = s.res == null ? null : ReflectUtil.call(s.res, "getStatus", null, null);
		if (status instanceof Integer)
			s.ctx.status = (Integer) status;
		// the container answers an exception leaving service() with 500 after this point
		if (thr != null && s.ctx.status < 400)
			s.ctx.status = 500;
		endTx(s.ctx, thr, false);
	}

	/** _jspService: a transaction of its own when none is active, else a method step. */
	public static Object startJsp(Object req, Object res, String classMethod) {
		if (TraceContextManager.getLocalContext() == null)
			return startHttpService(req, res);
		return startMethod(HashUtil.hash(classMethod), classMethod);
	}

	public static boolean isStaticContents(String url) {
		if (url == null)
			return false;
		int x = url.lastIndexOf('.');
		// The dot must come after the last '/'; e.g. /a.b/c has no extension, while /img/x.png
		// tests "png".
		return x > url.lastIndexOf('/') && conf.isStaticContents(url.substring(x + 1));
	}

	static TraceContext newContext() {
		TraceContext ctx = new TraceContext(conf._profile_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.start_time = System.currentTimeMillis();
		ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if (conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		return ctx;
	}

	/** Records the error, feeds the meters and sends the profile; a context ends only once. */
	static void endTx(TraceContext ctx, Throwable thr, boolean rejected) {
		// closed is set before any other work, so a second call for the same context returns here.
		if (ctx.closed)
			return;
		ctx.closed = true;
		try {
			TraceSQL.flushResultSets(ctx);
			// An exception passed in takes precedence; otherwise the one kept by handledException
			// is used.
			if (thr == null)
				thr = ctx.exception;
			// An exception is skipped only when the nomatter list is enabled and contains the hash
			// of its class name; skipped exceptions are neither counted nor set as the error.
			if (thr != null && (conf._enable_nomatter_exceptions
					&& conf.nomatter_exceptions.contains(thr.getClass().getName().hashCode())) == false) {
				long err = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
						(byte) 1, ctx.service_hash);
				// An error id already on the context is kept, though the new error is still
				// counted in StatError.
				if (ctx.error == 0)
					ctx.error = err;
			}
			ProfilePack pack = new ProfilePack();
			TxRecord tx = pack.transaction;
			tx.seq = ctx.txid;
			tx.endTime = pack.time = System.currentTimeMillis();
			tx.elapsed = ctx.getElapsedTime(tx.endTime);
			tx.service = ctx.service_hash;
			tx.ipaddr = ctx.remoteIp;
			tx.userid = ctx.userToken;
			tx.userAgent = ctx.userAgent;
			tx.referer = ctx.referer;
			tx.httpHost = ctx.http_host_hash;
			if (ctx.http_method != null) {
				tx.httpMethod = HashUtil.hash(ctx.http_method);
				DataTextAgent.MESSAGE.add(tx.httpMethod, ctx.http_method);
			}
			tx.status = ctx.status;
			tx.error = ctx.error;
			// an async context ends on another thread than it started on
			if (ctx.is_async_ctx == false) {
				// CPU and allocation are the thread counters minus the values newContext read,
				// which holds only on the starting thread.
				tx.cpuTime = SysJMX.getCurrentThreadCPU() - ctx.start_cpu;
				if (conf.trace_malloc_endpoint_enabled)
					tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			}
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			tx.mcaller_txid = ctx.mcaller_txid;
			tx.fields = ctx.getFields();
			// login, active and the mcaller texts are filled by DataProfileAgent
			MeterService.getInstance().add(ctx.service_hash, tx.elapsed, ctx.error != 0, ctx.status, ctx.sql_count > 0);
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			DataProfileAgent.sendProfile(ctx, pack, rejected);
		} catch (Throwable t) {
			Logger.println("A131", 10, "transaction end", t);
		} finally {
			// Releasing in finally removes the context from the manager even when building or
			// sending the profile fails.
			if (ctx.is_async_ctx)
				TraceContextManager.endAsync(ctx.tx_threading_id);
			else
				TraceContextManager.end(ctx.tx_threading_id);
		}
	}

	private static Object startTx(String name) {
		if (conf.transaction_enabled == false)
			return null;
		TraceContext ctx = newContext();
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
		TraceContextManager.start(ctx);
		return new TraceHttpc.Stat(ctx);
	}

	public static Object startService(String className, String methodName, String methodDesc, Object thisObj,
			Object[] args) {
		try {
			// A service call nested in an active transaction adds nothing, not even a step, and
			// names in hook_serivce_ignore_methods never start one.
			if (TraceContextManager.getLocalContext() != null || conf.hook_serivce_ignore_methods.contains(methodName))
				return null;
			// The name is the dotted class plus the method, e.g. com/x/Svc and run give
			// com.x.Svc.run.
			return startTx(className.replace('/', '.') + "." + methodName);
		} catch (Throwable t) {
			return null;
		}
	}

	public static void endService(Object stat, Object returnValue, Throwable thr) {
		// A transaction handle closes the transaction, while a StepStat or null goes to endMethod,
		// which ignores anything that is not a StepStat.
		if (stat instanceof TraceHttpc.Stat)
			endTx(((TraceHttpc.Stat) stat).ctx, thr, false);
		else
			endMethod(stat, thr);
	}

	public static Object startTraceHelper(String className, String methodName, String methodDesc, Object thisObj,
			Object[] args) {
		try {
			String name = className.replace('/', '.') + "." + methodName;
			// Inside an active transaction the helper becomes a method step instead of a
			// transaction.
			if (TraceContextManager.getLocalContext() != null)
				return startMethod(HashUtil.hash(name), name);
			return startTx(name);
		} catch (Throwable t) {
			return null;
		}
	}

	public static void endTraceHelper(Object stat, Object returnValue, Throwable thr) {
		endService(stat, returnValue, thr);
	}

	public static void helperStart(String classMethod) {
		try {
			if (TraceContextManager.getLocalContext() == null)
				((TraceHttpc.Stat) startTx(classMethod)).ctx.helper_started = true;
		} catch (Throwable t) {
		}
	}

	public static void helperEnd(Throwable thr) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && ctx.helper_started)
			endTx(ctx, thr, false);
	}

	public static Object startMethod(int hash, String classMethod) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return null;
			// The method text is registered under both text kinds with the same hash.
			DataTextAgent.METHOD.add(hash, classMethod);
			DataTextAgent.MESSAGE.add(hash, classMethod);
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			// push pairs with the pop in endMethod, which must receive this same step.
			ctx.profile.push(step);
			BuildPos.profileMethodPos(classMethod);
			return new StepStat(ctx, step);
		} catch (Throwable t) {
			return null;
		}
	}

	public static void endMethod(Object stat, Throwable thr) {
		if (stat instanceof StepStat == false)
			return;
		try {
			StepStat s = (StepStat) stat;
			// Step time is the elapsed time now minus the start, e.g. a start at 120 ms and an end
			// at 450 ms give 330.
			s.step.time = s.ctx.getElapsedTime() - s.step.start_time;
			if (thr != null)
				s.step.desc = StringUtil.limiting(thr.toString(), 256);
			s.ctx.profile.pop(s.step);
		} catch (Throwable t) {
		}
	}

	public static void capArgs(String className, String methodName, String methodDesc, Object thisObj, Object[] args) {
		capture("CAP-ARGS", className, methodName, args);
	}

	public static void capReturn(String className, String methodName, String methodDesc, Object thisObj,
			Object returnValue) {
		capture("CAP-RETURN", className, methodName, new Object[] { returnValue });
	}

	public static void capThis(String className, String methodDesc, Object thisObj) {
		// A constructor capture is named <init> and records the new object itself.
		capture("CAP-THIS", className, "<init>", new Object[] { thisObj });
	}

	/** One line for the method, then one line per value, each cut to 256 chars. */
	private static void capture(String title, String className, String methodName, Object[] values) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		try {
			StringBuilder sb = new StringBuilder(className.replace('/', '.')).append('.').append(methodName);
			// With values null, only the method line is written.
			for (int i = 0; values != null && i < values.length; i++)
				sb.append('\n').append(StringUtil.limiting(String.valueOf(values[i]), 256));
			message(ctx, title, sb.toString());
		} catch (Throwable t) {
		}
	}

	public static void handledException(Throwable thr) {
		// With PLAY2_ENABLED the current async context is used instead of the thread-local one.
		// Only the first exception is kept, and endTx uses it when its end hook passes none.
		TraceContext ctx = Configure.PLAY2_ENABLED ? TraceContextManager.getCurrentAsyncContext()
				: TraceContextManager.getLocalContext();
		if (ctx != null && ctx.exception == null)
			ctx.exception = thr;
	}

	public static void threadStart(Object thread) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && thread instanceof Thread)
			message(ctx, "THREAD-START", ((Thread) thread).getName());
	}

	/**
	 * Weak reference to an opened object with its name, opening service and map key; the collector
	 * puts it in leakQueue once the object becomes unreachable.
	 */
	private static class Leak extends WeakReference<Object> {
		final String name;
		final int service;
		final int key;

		Leak(Object obj, String name, int service, int key) {
			super(obj, leakQueue);
			this.name = name;
			this.service = service;
			this.key = key;
		}
	}

	private static final ReferenceQueue<Object> leakQueue = new ReferenceQueue<Object>();
	/** Open objects by identity hash; a closed one leaves the map, so only unclosed ones get queued. */
	private static final Map<Integer, Leak> opened = new HashMap<Integer, Leak>();

	public static void customLeakOpen(Object obj, String classMethod) {
		if (obj == null || conf.profile_custom_leak_enabled == false)
			return;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			int key = System.identityHashCode(obj);
			synchronized (opened) {
				opened.put(key, new Leak(obj, classMethod, ctx == null ? 0 : ctx.service_hash, key));
			}
			Leak l;
			// Collected objects are drained here, on the next open. Each dequeued one counts one
			// error of type 3, named "<classMethod> not closed", under the service that opened it.
			while ((l = (Leak) leakQueue.poll()) != null) {
				synchronized (opened) {
					// The identity check keeps a newer entry that reuses the same key from being
					// removed.
					if (opened.get(l.key) == l)
						opened.remove(l.key);
				}
				StatError.getInstance().addError(CONNECTION_NOT_CLOSE.instance, l.name + " not closed", l.service,
						(IProfileCollector) null, (byte) 3, HashUtil.hash(l.name));
			}
		} catch (Throwable t) {
		}
	}

	public static void customLeakClose(Object obj) {
		if (obj == null)
			return;
		synchronized (opened) {
			Leak l = opened.get(System.identityHashCode(obj));
			// The referent check makes sure the entry belongs to this object and not to another
			// with the same identity hash.
			if (l != null && l.get() == obj)
				opened.remove(l.key);
		}
	}

	private static void message(TraceContext ctx, String title, String desc) {
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.desc = desc;
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	private static boolean prefixed(String url, String prefix) {
		return prefix == null || url.startsWith(prefix);
	}

	/** "key=value" lines of the keys, the values read with getter(key). */
	private static String lines(Object req, String getter, Enumeration<?> keys) {
		StringBuilder sb = new StringBuilder();
		while (keys != null && keys.hasMoreElements()) {
			String key = String.valueOf(keys.nextElement());
			// Each value is cut to 1024 chars and written as one key=value line, e.g. "id=7".
			String value = (String) ReflectUtil.call(req, getter, String.class, key);
			sb.append(key).append('=').append(StringUtil.limiting(value, 1024)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 1: the client IP, 2: the hash of the JSESSIONID cookie, 3: the VALVADEX cookie (else the IP),
	 * or the ticket header's hash when user_header_ticket is set.
	 */
	private static long userToken(Object req, int ip) {
		switch (conf._trace_user_using_type) {
		case 1:
			return ip;
		case 2:
			String session = cookie(header(req, "Cookie"), "JSESSIONID");
			return session == null ? 0 : HashUtil.hash(session);
		case 3:
			if (conf._user_header_ticket_enabled) {
				String ticket = header(req, conf.user_header_ticket);
				return ticket == null ? 0 : HashUtil.hash(ticket);
			}
			String c = header(req, "Cookie");
			// A Cookie header at or past trace_user_cookie_limit chars is not searched, so the
			// user falls back to the IP.
			String id = c == null || c.length() >= conf.trace_user_cookie_limit ? null : cookie(c, "VALVADEX");
			try {
				// The cookie value is read as Hexa32 text; if it cannot be parsed, the user also
				// falls back to the IP.
				return id == null ? ip : Hexa32.toLong32(id);
			} catch (Throwable t) {
				return ip;
			}
		}
		// Any other user type gives 0.
		return 0;
	}

	private static String cookie(String cookies, String name) {
		// Plain substring search for name=; the value runs to the next ';' or to the end, e.g.
		// "a=1; JSESSIONID=xy; b=2" gives "xy".
		int x = cookies == null ? -1 : cookies.indexOf(name + "=");
		if (x < 0)
			return null;
		x += name.length() + 1;
		int y = cookies.indexOf(';', x);
		return y < 0 ? cookies.substring(x) : cookies.substring(x, y);
	}

	/** Answers a blocked or rejected request with a redirect, or the status and the message. */
	private static void reply(Object res, int status, String forward, String message) {
		if (res == null)
			return;
		// A configured forward replaces both the status and the message.
		if (forward != null) {
			ReflectUtil.call(res, "sendRedirect", String.class, forward);
			return;
		}
		ReflectUtil.call(res, "setStatus", int.class, status);
		Object out = ReflectUtil.call(res, "getWriter", null, null);
		// The message is written only when getWriter returns a PrintWriter.
		if (out instanceof PrintWriter) {
			((PrintWriter) out).print(message);
			((PrintWriter) out).flush();
		}
	}

	private static String header(Object req, String key) {
		// An unset or empty header name reads nothing and gives null, which switches off any
		// feature that depends on that header.
		return key == null || key.length() == 0 ? null : (String) ReflectUtil.call(req, "getHeader", String.class, key);
	}
}
