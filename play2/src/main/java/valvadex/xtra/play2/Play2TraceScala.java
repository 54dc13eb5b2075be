/*
 * Fills a TraceContext from a Play Scala-API request in the same order as the Java-API helper. It
 * records the service name, method, query, host, remote IP, user token and user agent, then the
 * linking headers for non-static requests, and last an optional header dump. Header values arrive
 * as Scala Options and are unwrapped by Play2Trace.header. The host comes from request.domain()
 * instead of the Host header. Play2Trace.start sends every object that is not a Java Http.Context
 * here, so the cast must hold for any field to be filled.
 */
package valvadex.xtra.play2;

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

public class Play2TraceScala {
    Configure conf = Configure.getInstance();
    
    public void start(TraceContext ctx, Object req) {
        play.api.mvc.Request request = null;
        try {
            // A non-Request object throws ClassCastException here, and the outer handler catches
            // it, leaving the context untouched.
            request = (play.api.mvc.Request) req;
            ctx.service_name = Play2Trace.getRequestURI(request.uri());
            ctx.service_hash = HashUtil.hash(ctx.service_name);
            ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
            ctx.http_method = request.method();
            // service_name above is the stripped, normalized path, while http_query keeps the full
            // URI with its query string.
            ctx.http_query = request.uri();

            // The host hash is computed and registered only when domain() returns a non-null
            // value.
            ctx.http_host = request.domain();
            if (ctx.http_host != null) {
                ctx.http_host_hash = HashUtil.hash(ctx.http_host);
                DataTextAgent.HTTP_DOMAIN.add(ctx.http_host_hash, ctx.http_host);
            }
            
            try {
                // The address string is converted to bytes and packed into an int from offset 0.
                // Failures here skip user counting but let tracing continue.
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
            // Caller, info and callee headers are consulted only for non-static content. info also
            // needs stat_mtrace_enabled and a non-empty value, and callee is read only when a
            // caller header is present.
            if (ctx.isStaticContents == false) {
                try {
                    String caller =  Play2Trace.header(request, conf._trace_mtrace_caller_key, null);
                    if (caller != null) {
                        ctx.setTransfer(caller);
                        if (conf.stat_mtrace_enabled) {
                            String val =  Play2Trace.header(request, conf._trace_mtrace_info_key, null);
                            if (val != null && val.length() > 0) {
                                ctx.setTransferInfo(val);
                            }
                        }

                        String myid =  Play2Trace.header(request, conf._trace_mtrace_callee_key, null);
                        if (myid != null)
                            ctx.setTxid(myid);
                    }
                } catch (Throwable t) {
                }
            }
            // Called after service_name is set, because the dump's prefix filter reads it.
            dump(request,ctx);

        } catch (Throwable t) {
            // The throttle keeps its own last_log, separate from the Java-API helper's, so each
            // side can print once per ten seconds.
            long now = System.currentTimeMillis();
            if (now - last_log > 10000) {
                last_log = now;
                t.printStackTrace();
            }

        }
    }

    private String getRemoteAddr(play.api.mvc.RequestHeader request){
        // 1. header에서 확인
        try {
            if (Play2Trace.remote_by_header) {
                String addr =  Play2Trace.header(request, Play2Trace.http_remote_ip_header_key, null);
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
     * Same filter as the Java side: header profiling must be on, and either no prefix is set or
     * service_name contains it. Keys come from Headers.keys() and each value is looked up with
     * get. The lines are joined into one message step timed at the current elapsed time and
     * appended to the profile.
     */
    private static void dump(play.api.mvc.RequestHeader req, TraceContext ctx) {
            Configure conf = Configure.getInstance();

            if (conf.profile_http_header_enabled 
                    && (conf.profile_http_header_url_prefix == null || ctx.service_name.indexOf(conf.profile_http_header_url_prefix)>=0)) {
                play.api.mvc.Headers headers = req.headers();
                scala.collection.Iterator<String> en = headers.keys().iterator();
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
                        scala.Option<String> value = headers.get(key);
                        // The key comes from keys(), so the option holds a value; it is cut to 1024 chars.
                        vb.append(key).append("=").append(StringUtil.limiting(value.get(), 1024)).append("\n");
                    }
                    step.desc = vb.toString();
                    ctx.profile.addTail(step);
                }
            }
        }
        /**
         * Millisecond time of the last printed failure, shared by every instance of this class.
         */
        static long last_log;
    }
