/*
 * Fills a TraceContext from a Play Java-API Http.Context. It records the service name and hash,
 * the static-content flag, method, query, host, remote IP, user token and user agent, then the
 * trace-linking headers for non-static requests, and last an optional dump of all headers. Text
 * values are hashed and registered with DataTextAgent under the same hash. Errors in the IP/user
 * and linking steps are swallowed locally. Any other error abandons the rest of start and prints a
 * stack trace at most once every ten seconds.
 */
package valvadex.xtra.play2;

import java.util.Iterator;

import play.mvc.Http;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;

public class Play2TraceJava {
    Configure conf = Configure.getInstance();
    
    public void start(TraceContext ctx, Object httpCtx) {
        play.mvc.Http.RequestHeader request = null;
        try {
            play.mvc.Http.Context hctx = (play.mvc.Http.Context) httpCtx;
            request = hctx.request();
            // service_name has the query string removed and is normalized, while http_query below
            // keeps the raw URI with its query.
            ctx.service_name = Play2Trace.getRequestURI(request.uri());
            ctx.service_hash = HashUtil.hash(ctx.service_name);
            ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
            ctx.http_method = request.method();
            ctx.http_query = request.uri();

            // The host hash is set and registered only when a Host header is present.
            ctx.http_host = Play2Trace.header(request, "host", null);
            if (ctx.http_host != null) {
                ctx.http_host_hash = HashUtil.hash(ctx.http_host);
                DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
            }
            
            try {
                // The address string is turned into bytes and packed into an int from offset 0. A
                // failure here skips user counting but not the steps after this block.
                ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
                // 1 counts users by remote IP. 2 counts by a hash of the TSESSION cookie. 3 counts
                // by the VALVADEX cookie, falling back to the remote IP. Any other value counts no
                // user.
                switch (conf._trace_user_using_type) {
                case 1:
                    ctx.userToken = ctx.remoteIp;
                    MeterUsers.add(ctx.userToken);
                    break;
                case 2:
                    ctx.userToken = UseridUtil.getUseridCustom(request, "TSESSION");
                    MeterUsers.add(ctx.userToken);
                    break;
                case 3:
                    ctx.userToken = UseridUtil.getUserid(request, ctx.remoteIp);
                    MeterUsers.add(ctx.userToken);
                    break;
                default:
                    break;
                }
            } catch (Throwable t) {
            }

            ctx.userAgentString = Play2Trace.header(request, "User-Agent", null);
            if (ctx.userAgentString != null) {
                ctx.userAgent = HashUtil.hash(ctx.userAgentString);
                DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
            }
            // Linking headers are read only for non-static content. The info and callee headers
            // are read only when a caller header exists, and info also needs stat_mtrace_enabled
            // and a non-empty value.
            if (ctx.isStaticContents == false) {
                try {
                    String caller = request.getHeader(conf._trace_mtrace_caller_key);
                    if (caller != null) {
                        ctx.setTransfer(caller);
                        if (conf.stat_mtrace_enabled) {
                            String val = request.getHeader(conf._trace_mtrace_info_key);
                            if (val != null && val.length() > 0) {
                                ctx.setTransferInfo(val);
                            }
                        }

                        String myid = request.getHeader(conf._trace_mtrace_callee_key);
                        if (myid != null)
                            ctx.setTxid(myid);
                    }
                } catch (Throwable t) {
                }
            }
            // Runs last, once service_name is set, because its URL-prefix filter reads
            // service_name.
            dump(request,ctx);

        } catch (Throwable t) {
            // last_log starts at 0, so the first failure always prints. A second failure 5 s later
            // is silent; one 11 s later prints and resets the clock.
            long now = System.currentTimeMillis();
            if (now - last_log > 10000) {
                last_log = now;
                t.printStackTrace();
            }

        }
    }

    private String getRemoteAddr(Http.RequestHeader request) {
        try {
            if (Play2Trace.remote_by_header) {
                String addr = Play2Trace.header(request, Play2Trace.http_remote_ip_header_key, null);
                if (addr == null) {
                    return "0.0.0.0";
                } else {
                    return addr;
                }
            } else {
                return request.remoteAddress();
            }
        } catch (Throwable t) {
            Play2Trace.remote_by_header = false;
            return "0.0.0.0";
        }
    }

    /**
     * Runs only when header profiling is enabled and either no URL prefix is configured or
     * service_name contains that prefix. Each header becomes a key=value line with its value cut
     * to 1024 chars. All lines go into one message step, which is stamped with the current elapsed
     * time and appended to the profile.
     */
    private static void dump(play.mvc.Http.RequestHeader req, TraceContext ctx) {
        Configure conf = Configure.getInstance();
        if ((conf.profile_http_header_enabled ) &&
                (conf.profile_http_header_url_prefix==null
                || ctx.service_name.indexOf(conf.profile_http_header_url_prefix)>=0)){
            Iterator<String> en = req.headers().keySet().iterator();
            if (en != null) {
                int start_time = ctx.getElapsedTime();
                int hash = HashUtil.hash("HTTP-HEADERS");
                DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
                MessageStep step = new MessageStep();
                step.hash = hash;
                step.start_time = start_time;
                StringBuilder vb = new StringBuilder();
                while (en.hasNext()) {
                    String key = en.next();
                    String value = req.getHeader(key);
                    vb.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024)).append("\n");
                }
                step.desc = vb.toString();
                ctx.profile.addTail(step);
            }
        }
    }
    
    /**
     * Millisecond time of the last printed failure, shared by every instance of this class.
     */
    static long last_log ; 
}
