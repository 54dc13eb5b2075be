package valvadex.agent.trace.httpc;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.LoaderManager;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

/**
 * The HTTP clients the hooks know, picked by the hooked class: each puts the target of the call
 * into the context (httpc_url is the path, without the query), sends the mtrace headers when the
 * transaction has an mtid, and reads the status at the end.
 */
public class HttpcTraceHelper {
	public static final String HTTP_URL_CONNECTION = "sun/net/www/protocol/http/HttpURLConnection";
	public static final String WS_REQUEST = "play/libs/WS$WSRequest";

	public interface IHelper {
		HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr);
	}

	public static class HttpcEndValue {
		public int status;
		public String status_reason;
	}

	private static Configure conf = Configure.getInstance();

	/** Returns null when the call is not one to trace. */
	public static IHelper start(TraceContext ctx, HookArgs args) {
		if (HTTP_URL_CONNECTION.equals(args.className))
			return urlConnection(ctx, (HttpURLConnection) args._this);
		if (WS_REQUEST.equals(args.className))
			return ws(ctx, args._this);
		// hook_httpc_patterns: the first argument that names the target
		for (int i = 0; args.args != null && i < args.args.length; i++) {
			if (target(ctx, args.args[i]))
				return NO_STATUS;
		}
		return null;
	}

	private static final IHelper NO_STATUS = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			return null;
		}
	};

	/**
	 * Connections whose exchange is traced already: getResponseCode and the header getters call
	 * getInputStream too, and every later call hands back what the first one got.
	 */
	private static final Map<Object, Boolean> exchanged = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

	private static IHelper urlConnection(TraceContext ctx, HttpURLConnection conn) {
		if (exchanged.put(conn, Boolean.TRUE) != null)
			return null;
		target(ctx, conn.getURL());
		try {
			mtrace(ctx, conn, null);
		} catch (IllegalStateException e) {
			// connected already (a body was written first): the request goes without them
		}
		return URL_CONNECTION;
	}

	private static final IHelper URL_CONNECTION = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			// Only after getInputStream: the response, or the failure the connection remembers,
			// is there already, so reading the status sends nothing.
			if (!"getInputStream".equals(args.methodName))
				return null;
			try {
				HttpURLConnection conn = (HttpURLConnection) args._this;
				HttpcEndValue v = new HttpcEndValue();
				v.status = conn.getResponseCode();
				v.status_reason = conn.getResponseMessage();
				return v;
			} catch (Exception e) {
				return null; // no response: the thrown error is what is recorded
			}
		}
	};

	/** Play WS, read by valvadex.xtra.httpc.Play2WSRequest in the loader of the request's class. */
	private static class WsHelper implements IHelper {
		final IHttpClient client;

		WsHelper(IHttpClient client) {
			this.client = client;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			HttpcEndValue v = new HttpcEndValue();
			v.status = client.getStatus(args.returnValue);
			v.status_reason = client.getStatusReason(args.returnValue);
			return v;
		}
	}

	private static final Map<ClassLoader, WsHelper> wsHelpers = new WeakHashMap<ClassLoader, WsHelper>();

	private static IHelper ws(TraceContext ctx, Object req) {
		WsHelper helper = wsHelper(req.getClass().getClassLoader());
		if (helper == null)
			return null;
		target(ctx, helper.client.getURI(req));
		mtrace(ctx, req, helper.client);
		return helper;
	}

	/** Null, and not tried again, when the loader has no WS client part. */
	private static synchronized WsHelper wsHelper(ClassLoader host) {
		if (wsHelpers.containsKey(host))
			return wsHelpers.get(host);
		WsHelper helper = null;
		try {
			ClassLoader loader = LoaderManager.getLoader("valvadex.xtra.httpc.jar", host);
			if (loader != null)
				helper = new WsHelper((IHttpClient) Class.forName("valvadex.xtra.httpc.Play2WSRequest", true, loader).newInstance());
		} catch (Throwable t) {
			Logger.println("H101", 10, "ws client", t);
		}
		wsHelpers.put(host, helper);
		return helper;
	}

	/**
	 * A Play WS request failed (its handler's onThrowable): the failure is the error of the call in
	 * flight on the current context.
	 */
	public static void failed(Throwable thr) {
		try {
			TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
			if (ctx == null || ctx.active_httpc_hash == 0 || thr == null)
				return;
			long error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile, (byte) 4,
					ctx.active_httpc_hash);
			if (ctx.error == 0)
				ctx.error = error;
			ctx.active_httpc_hash = 0;
		} catch (Throwable t) {
			Logger.println("H102", 10, "ws failure", t);
		}
	}

	/** client null: the request is an HttpURLConnection. */
	private static void mtrace(TraceContext ctx, Object req, IHttpClient client) {
		if (ctx.mtid == 0)
			return;
		long callee = KeyGen.next();
		header(req, client, conf._trace_mtrace_caller_key, ctx.transfer());
		if (conf.stat_mtrace_enabled)
			header(req, client, conf._trace_mtrace_info_key, ctx.transferInfo());
		header(req, client, conf._trace_mtrace_callee_key, Hexa32.toString32(callee));
		ctx.mcallee = callee;
	}

	private static void header(Object req, IHttpClient client, String key, String value) {
		if (client == null)
			((HttpURLConnection) req).setRequestProperty(key, value);
		else
			client.addHeader(req, key, value);
	}

	/** False when o is not a String, URL or URI. A text that is no URI is kept whole, without host. */
	private static boolean target(TraceContext ctx, Object o) {
		if (!(o instanceof String || o instanceof URL || o instanceof URI))
			return false;
		ctx.httpc_url = o.toString();
		ctx.httpc_host = null;
		ctx.httpc_port = 0;
		try {
			URI u = o instanceof URI ? (URI) o : new URI(o.toString());
			if (u.getHost() != null) {
				ctx.httpc_host = u.getHost();
				ctx.httpc_port = u.getPort() > 0 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
			}
			String path = u.getRawPath();
			if (path != null)
				ctx.httpc_url = path.length() == 0 ? "/" : path;
		} catch (URISyntaxException e) {
		}
		return true;
	}
}
