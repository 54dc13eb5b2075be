/*
 * Registry of live TraceContexts keyed by tx_threading_id, plus a ThreadLocal holding the calling
 * thread's context. Synchronous transactions are keyed by thread id through start and end. Async
 * ones get a KeyGen id and set currentTraceId, a single static value, so getCurrentAsyncContext
 * can reattach that context on another thread. Entries are removed only by end or endAsync with
 * the same key. A separate ThreadLocal flag marks whether an async run is open.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	/**
	 * Buckets each context by elapsed time, e.g. with yellow 3000 and red 8000, 5000 ms lands in
	 * act[1]. An exception mid-scan returns the counts gathered so far.
	 */
	public static int[] getActiveCount() {
		int[] act = new int[3];
		try {
			Configure conf = Configure.getInstance();
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				int elapsed = ctx.getElapsedTime();
				if (elapsed < conf.trace_active_transaction_yellow_time) {
					act[0]++;
				} else if (elapsed < conf.trace_active_transaction_red_time) {
					act[1]++;
				} else {
					act[2]++;
				}
			}
		} catch (Throwable e) {
		}
		return act;
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	public static Thread findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx == null) {
					continue;
				}
				// A context with a null thread throws here, and the catch turns the whole search
				// into null.
				if (ctx.thread.getId() == threadid)
					return ctx.thread;
			}
			return null;
		} catch (Throwable e) {
			return null;
		}
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	private static long currentTraceId = 0;

	public static long getCurrentTraceId() {
		return currentTraceId;
	}

	public static TraceContext getCurrentAsyncContext() {
		TraceContext ctx = local.get();
		// The thread's own open context takes priority over the shared async id.
		if (ctx != null && ctx.closed == false) {
			return ctx;
		}
		if (currentTraceId == 0) {
			return null;
		}

		// Falls back to the latest async context and binds it to this thread, reassigning
		// ctx.thread, so findThread then matches the new thread.
		ctx = entry.get(currentTraceId);
		if (ctx != null && ctx.closed == false) {
			local.set(ctx);
			ctx.thread = Thread.currentThread();
			debug(ctx);
			return ctx;
		}
		return null;
	}

	/**
	 * Registers the "AsyncCtx" text under its hash and adds a step naming the thread that took
	 * over the context.
	 */
	private static void debug(TraceContext ctx) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(p);
	}

	public static void start(TraceContext o) {
		// o.thread must be set before this call; its id becomes the map key that end must receive.
		o.tx_threading_id = o.thread.getId();
		local.set(o);
		entry.put(o.tx_threading_id, o);
	}

	public static void end(long key) {
		local.set(null);
		entry.remove(key);
	}

	public static synchronized void startAsync(TraceContext o) {
		// The key comes from KeyGen, so it is not tied to the starting thread's id.
		o.tx_threading_id = KeyGen.next();
		currentTraceId = o.tx_threading_id;
		local.set(o);
		entry.put(o.tx_threading_id, o);
	}

	public static synchronized void endLocalThreading(TraceContext ctx) {
		local.set(null);
		// Keeps the context in the map and points currentTraceId at it, so another thread can pick
		// it up.
		currentTraceId = ctx.tx_threading_id;
	}

	public static synchronized void endAsync(long key) {
		local.set(null);
		entry.remove(key);
		// Clears the shared id only if it still names this key, since a later startAsync may have
		// replaced it.
		if (currentTraceId == key) {
			currentTraceId = 0;
		}
	}

	public static Step[] getTxProfile(int n) {
		TraceContext ctx = getLocalContext();
		if (ctx == null) {
			return null;
		}
		return ctx.profile.getLastSteps(n);
	}

	/**
	 * attach and detach only change the ThreadLocal; the map is left untouched.
	 */
	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.set(null);
	}

	private static ThreadLocal<Object> acyncFlag = new ThreadLocal<Object>();

	public static boolean isAsyncRun() {
		return acyncFlag.get() != null;
	}

	public static void closeAsync() {
		acyncFlag.set(null);
	}

	public static void openAsync() {
		// Any non-null value marks an open async run; closeAsync resets it to null.
		acyncFlag.set("");
	}

}
