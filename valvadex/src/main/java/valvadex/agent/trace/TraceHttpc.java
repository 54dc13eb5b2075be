/*
 * Records outbound HTTP client calls, socket connects and file opens as steps in the profile of
 * the trace context bound to the current thread. startHttpc and startSocket push a step and return
 * a handle object, which the caller must pass back to endHttpc or endSocket. Those end methods
 * time the step, classify any error, feed the statistics and close the step. When tracing is off,
 * no context exists, or an HTTP call is already active, the start methods return null, and the end
 * methods return at once on that null. File opens are added as single message steps that need no
 * end call.
 */
package valvadex.agent.trace;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.error.HTTPC_ERROR;
import valvadex.error.SLOW_HTTPC;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TraceHttpc {
    private static Configure conf = Configure.getInstance();
    /**
     * Holds a trace context with optional request and response objects; the one-argument
     * constructor leaves req and res null.
     */
    public static class Stat {
        public TraceContext ctx;
        public Object req;
        public Object res;
        public Stat(TraceContext ctx, Object req, Object res) {
            this.ctx = ctx;
            this.req = req;
            this.res = res;
        }
        public Stat(TraceContext ctx) {
            this.ctx = ctx;
        }
    }

    /**
     * Returns an HttpcContext that endHttpc needs, or null whenever the call is not traced. Any
     * Throwable is logged under "A126" and becomes null, so the traced client call still proceeds.
     */
    public static Object startHttpc(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
        try {

            if (conf.httpc_enabled == false)
                return null;

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return null;

            // active_httpc_hash is set at the end of this method and cleared only in endHttpc's
            // non-async branch, so a client call made inside another on the same context is not
            // traced twice.
            if (ctx.active_httpc_hash != 0) { // httpcall-in-httpcall Nasty
                return null;
            }
            // Runs before the helper lookup, so the sampling decision is made even when no helper
            // accepts the call.
            interTxTraceAutoOn(ctx);
            HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);
            HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, hookPoint);
            // With no helper the call is not traced, but mcallee is still cleared so a stale value
            // cannot attach to a later step.
            if(helper == null) {
                ctx.mcallee = 0;
                return null;
            }
            HttpcStepX step = new HttpcStepX();
            step.start_time = ctx.getElapsedTime();
            // The callee is copied and then zeroed, so each value is used by one step only.
            step.callee = ctx.mcallee;
            ctx.mcallee = 0;
            if (ctx.httpc_url != null) {
                // The URL and host are kept as hashes, and the text is registered under the same
                // hash so the hash can be resolved back to the string.
                step.url = HashUtil.hash(ctx.httpc_url);
                DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
            }
            step.port = ctx.httpc_port;

            if (ctx.httpc_host != null) {
                step.host = HashUtil.hash(ctx.httpc_host);
                DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
                // Port 80 is used only when a host is known and no port was set. For example, host
                // set and httpc_port 0 gives 80; no host leaves port 0.
                if (step.port == 0)
                    step.port = 80;
            }

            if (conf.profile_httpc_resource_enabled) {
                // CPU and allocation are stored as offsets from the transaction's starting values,
                // narrowed to int.
                step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
                if (conf.trace_malloc_step_enabled) {
                    step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
                }
            }
            BuildPos.profileHttpcPos(step, ctx.httpc_url);
            // push opens a nested step that endHttpc closes with pop; httpc_stime keeps its start
            // time on the context.
            ctx.profile.push(step);
            ctx.active_httpc_hash = step.url;
            ctx.httpc_stime = step.start_time;
            return new HttpcContext(ctx, step, hookPoint,helper);
        } catch (Throwable t) {
            Logger.println("A126", 10, t);
            return null;
        }
    }

    /**
     * One counter is shared by all threads and contexts; it advances once for each context that
     * reaches the sampling check.
     */
    static long check_seq = 1;
    /**
     * Decides once per context, marked by httpc_checked, whether to assign a cross-transaction id;
     * a context that already has an mtid is left alone.
     */
    private static void interTxTraceAutoOn(TraceContext ctx) {
        if (conf.mtrace_rate <= 0)
            return;
        if (ctx.httpc_checked || ctx.mtid != 0)
            return;

        ctx.httpc_checked = true;
        check_seq++;
        // mtrace_rate / 10 picks the bucket. For example, rate 30 gives case 3: check_seq
        // divisible by 4 or 5 hits 8 of every 20 values, about 40%. Rates 1–9 give 0, and rates of
        // 110 or more give 11 or more; neither matches a case, so no id is set. Rates 100–109
        // always set one.
        switch (conf.mtrace_rate / 10) {
            case 1:
                if (check_seq % 10 == 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 2:
                if (check_seq % 5 == 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 3:
                if (check_seq % 4 == 0 || check_seq % 5 == 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 4:
                if ((check_seq % 3) == 0 || (check_seq % 5) == 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 5:
                if (check_seq % 2 == 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 6:
                if (check_seq % 3 != 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 7:
                if (check_seq % 4 != 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 8:
                if (check_seq % 5 != 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 9:
                if (check_seq % 10 != 0)
                    ctx.mtid = KeyGen.next();
                break;
            case 10:
                ctx.mtid = KeyGen.next();
                break;
        }
    }
    /**
     * stat must be the object startHttpc returned; null ends at once. At most one error is kept on
     * the step, checked in this order: HTTP status, then thrown exception, then slowness.
     */
    public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
        if (stat == null)
            return;
        try {
            HttpcContext httpc_ctx = (HttpcContext) stat;
            TraceContext ctx = httpc_ctx.context;
            HttpcStepX step = httpc_ctx.step;
            if(httpc_ctx.helper != null) {
                httpc_ctx.hookArgs.returnValue = returnValue;
                HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx,httpc_ctx.hookArgs,thr);
                if(hs!=null) {
                    step.status=hs.status;
                    // A status of 400 or more counts only when the helper supplied a reason; for
                    // example, 404 with "Not Found" records "Not Found (code 404)" at level 4,
                    // tied to the URL hash.
                    if(hs.status>=400 && hs.status_reason!=null) {
                        step.error = StatError.getInstance()
                                .addError(HTTPC_ERROR.instance, hs.status_reason+" (code " + hs.status+")", ctx.service_hash, ctx.profile, (byte)4,step.url);
                        // ctx.error keeps the transaction's first error; later errors are kept
                        // only on their step.
                        if (ctx.error == 0)
                            ctx.error = step.error;
                        if (conf.httpc_event_enabled) {
                            Alert.httpcStatus(step.host, step.port, step.url, ctx.httpc_url,hs.status,hs.status_reason);
                        }
                    }
                }
            }
            // Step 분석
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            // A thrown exception is recorded only when the status check set no error.
            if (step.error == 0 && thr != null) {
                step.error = StatError.getInstance()
                        .addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile, (byte) 4,step.url);
                if (ctx.error == 0) // 첫번째 error Level
                    ctx.error = step.error;

                if (conf.httpc_event_enabled) {
                    Alert.httpcError(step.url, ctx.httpc_url, thr.getMessage());
                }
            }
            if(step.error==0) {
                // The comparison is strictly greater than the limit, so a call whose elapsed time
                // equals profile_error_httpc_time_max is not marked slow.
                if(step.elapsed > conf.profile_error_httpc_time_max ){
                    long error = StatError.getInstance().addError(SLOW_HTTPC.instance, SLOW_HTTPC.instance.getMessage(),
                            ctx.service_hash, ctx.profile, (byte) 4,step.url);
                    if (ctx.error == 0) // 첫번째 error Level
                        ctx.error = error;
                    step.error = error;
                }
            }

            // 통계
            MeterHTTPC.getInstance().add(step.elapsed, (step.error != 0));
            // Both meters receive the elapsed time and an error flag, and slow calls count as
            // errors here.
            StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port,
                    step.elapsed, (step.error != 0));

            if (ctx.is_async_ctx) {
                // async인 경우 profile 처리를 하지 않고 mark를 해제한다.
                TraceContextManager.closeAsync();
            } else {
                // Clearing these fields lets the next call on this context pass the nested-call
                // guard in startHttpc without reusing the old URL or host; the count and total
                // time keep accumulating.
                ctx.active_httpc_hash = 0;
                ctx.httpc_url = null;
                ctx.httpc_host = null;
                ctx.httpc_stime = 0;
                ctx.httpc_count++;
                ctx.httpc_time += step.elapsed;
                ctx.profile.pop(step);
            }
        } catch (Throwable t) {
            // Failures while ending are logged under "A127" and never reach the traced call.
            Logger.println("A127", 10, t);
        }
    }

    /**
     * Only InetSocketAddress targets are traced; the timeout argument is not read.
     */
    public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
        if (addr instanceof InetSocketAddress == false)
            return null;

        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            // With no context, the address may still be recorded as background traffic with
            // service hash 0 and txid 0. An unresolved address has a null InetAddress, giving null
            // ipaddr.
            if (conf.trace_background_socket_enabled) {
                InetSocketAddress inet = (InetSocketAddress) addr;
                InetAddress host = inet.getAddress();
                int port = inet.getPort();
                byte[] ipaddr = (host == null ? null : host.getAddress());
                SocketTable.add(ipaddr, port, 0, 0);
            }
            return null;
        }
        try {
            // socket_connecting stays true until endSocket.
            ctx.socket_connecting = true;
            SocketStep step = new SocketStep();
            step.start_time = ctx.getElapsedTime();
            InetSocketAddress inet = (InetSocketAddress) addr;
            InetAddress host = inet.getAddress();
            step.ipaddr = host == null ? null : host.getAddress();
            step.port = inet.getPort();
            ctx.profile.push(step);
            // This handle must be passed to endSocket, which pops the step.
            return new LocalContext(ctx, step, socket);
        } catch (Throwable t) {
            Logger.println("A128", 10, "socket trace error", t);
            return null;
        }
    }

    /**
     * Socket errors use level 0 and a URL hash of 0, where HTTP errors use level 4 and the step's
     * URL.
     */
    public static void endSocket(Object stat, Throwable thr) {
        if (stat == null)
            return;
        try {
            LocalContext lctx = (LocalContext) stat;
            TraceContext ctx = lctx.context;
            SocketStep step = lctx.step;
            step.elapsed = ctx.getElapsedTime() - step.start_time;
            if (thr != null) {
                step.error = StatError.getInstance()
                        .addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile, (byte) 0, 0);
                if (ctx.error == 0) // 첫번째 error Level
                    ctx.error = step.error;
            }
            ctx.socket_connecting = false;
            ctx.profile.pop(step);
            // The address is recorded after the step is closed, together with the owning service
            // hash and transaction id.
            SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);
        } catch (Throwable t) {
            Logger.println("A129", 10, "socket trace close error", t);
        }
    }

    /**
     * A value of 0 means not yet hashed; the first call computes the hash and registers the label
     * text.
     */
    private static int FILE_READ_OPEN;
    private static int FILE_WRITE_OPEN;
    /**
     * Uses add rather than push, so the step is a leaf with no end call. A null file is recorded
     * as "null", and any failure is silently dropped.
     */
    public static void openWriteFile(Object file) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;
        if (FILE_WRITE_OPEN == 0) {
            FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
            DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
        }
        try {
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_WRITE_OPEN;
            step.desc = file == null ? "null" : file.toString();
            ctx.profile.add(step);
        } catch (Throwable e) {
        }
    }
    /**
     * Read counterpart of openWriteFile; here the lazy hash setup also sits inside the try.
     */
    public static void openReadFile(Object file) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null)
            return;
        try {
            if (FILE_READ_OPEN == 0) {
                FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
                DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
            }
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = FILE_READ_OPEN;
            step.desc = file == null ? "null" : file.toString();
            ctx.profile.add(step);
        } catch (Throwable e) {
        }
    }

}
