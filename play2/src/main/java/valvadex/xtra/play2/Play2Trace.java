/*
 * Routes Play 2 request tracing by API flavour. start sends a Java-API Http.Context to
 * Play2TraceJava and any other request object to Play2TraceScala, and each of them fills the
 * TraceContext. end arranges for the PrePost post step to run against the action result. The
 * client-IP header settings are static fields that both helpers read; they are loaded from
 * Configure at class load and refreshed by a config observer.
 */
package valvadex.xtra.play2;

import scala.Option;

import valvadex.agent.Configure;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;

public class Play2Trace implements IPlay2Trace {
    Play2TraceJava java = new Play2TraceJava();
    Play2TraceScala scala = new Play2TraceScala();

    /**
     * True when a client-IP header key is configured, so that remote addresses come from that
     * header instead of the connection. Either helper sets it back to false when reading the
     * address throws.
     */
    public static boolean remote_by_header = false;
    public static String http_remote_ip_header_key;
    static {
        Configure conf = Configure.getInstance();
        remote_by_header = !StringUtil.isEmpty(conf.trace_http_client_ip_header_key);
        http_remote_ip_header_key = conf.trace_http_client_ip_header_key;
        // Re-reads the key on each config change and returns early when it is unchanged. A flag
        // turned off by a helper therefore stays off until the key itself changes.
        ConfObserver.add("Play2Trace.class.getName", new Runnable() {
            @Override
            public void run() {
                String x = Configure.getInstance().trace_http_client_ip_header_key;
                if (CompareUtil.equals(x, http_remote_ip_header_key))
                    return;
                remote_by_header = !StringUtil.isEmpty(x);
                http_remote_ip_header_key = x;
            }
        });
    }

    /**
     * Java-API headers map to string arrays. Only the first value is returned, and defaultValue is
     * returned for a missing or empty entry.
     */
    public static String header(play.mvc.Http.RequestHeader request, String key, String defaultValue) {
        String value[] = request.headers().get(key);
        return value == null || value.length == 0 ? defaultValue : value[0];
    }

    public static String header(play.api.mvc.RequestHeader request, String key, String defaultValue) {
        Option<String> val = request.headers().get(key);
        return val != null && val.isDefined() ? val.get() : defaultValue;
    }

    /**
     * Strips the query string and then normalizes the path, so "/users/7?page=2" reaches normalize
     * as "/users/7". A '?' at index 0 is left in place because x must be above 0. Null input or
     * any exception gives "No-Url".
     */
    static String getRequestURI(String uri) {
        try {
            if (uri == null)
                return "No-Url";
            int x = uri.indexOf('?');
            if (x > 0) {
                uri = uri.substring(0, x);
            }
            uri = ServiceURLPatternDetector.normalize(uri);
            return uri;
        } catch (Throwable t) {
        }
        return "No-Url";
    }

    public void start(TraceContext ctx, Object req) {
        if (req instanceof play.mvc.Http.Context) {
            java.start(ctx, req);
        } else {
            scala.start(ctx, req);
        }
    }

    /**
     * A Play F.Promise is mapped so that post runs when its result arrives, and the result passes
     * through unchanged. A Scala Promise is turned into its future, with post run in the finally.
     * Any other result gets post at once and is returned as it is.
     */
    public Object end(TraceContext ctx, Object result, final PrePost r) {
        if (result instanceof play.libs.F.Promise) {
            play.libs.F.Promise<play.mvc.Result> p = (play.libs.F.Promise<play.mvc.Result>) result;
            return p.map(new play.libs.F.Function<play.mvc.Result, play.mvc.Result>() {
                @Override
                public play.mvc.Result apply(play.mvc.Result o) {
                    try {
                        return o;
                    } finally {
                        r.post();
                    }
                }
            });
        } else if (result instanceof scala.concurrent.impl.Promise) {
            try {
                scala.concurrent.impl.Promise p = (scala.concurrent.impl.Promise) result;
                return p.future();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                r.post();
            }
        }
        System.out.println("result : " +result.getClass().getName());
        r.post();

        return result;
    }

}
