/*
 * Runs as a daemon thread that, every active_stack_second seconds (never less than 2), samples the
 * call stacks of in-flight traced transactions and sends each sample as a pack. It also offers two
 * static queries that report the same transactions on demand. process walks the contexts from
 * TraceContextManager and hashes each stack frame. It registers each frame's text under its hash
 * with DataTextAgent.STACK and appends a marker step to the transaction's profile, so the sample
 * can be matched to that profile. getActiveTxList returns one row per live context in parallel
 * columns, while getCurrentStackDetail reports a single context selected by thread id and
 * transaction id.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ThreadStateEnum;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance = null;

	/**
	 * Lazily creates, starts and registers the single sampler thread. It is synchronized so that
	 * two first callers cannot start two threads, and the thread is a daemon so it never keeps the
	 * JVM alive.
	 */
	public final static synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	@Override
	public void run() {
		while (true) {
			// The floor of 2 stops a zero or negative setting from spinning the loop; for example,
			// active_stack_second 0 still sleeps 2000 ms. The setting is re-read on each pass, so
			// a change applies from the next cycle.
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			// A failure in one pass is swallowed, so the loop keeps sampling on later cycles.
			try {
				if (conf.active_stack_enabled) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();

	public void process() {
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		int sent = 0;
		// At most active_stack_count contexts are visited per pass. A null entry still uses up one
		// iteration, because continue also runs n++.
		for (int n = 0; n < conf.active_stack_count && en.hasMoreElements(); n++) {

			TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;
			sent++;
			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.seq = KeyGen.next();
			actStack.profile_seq = ctx.txid;
			actStack.service = ctx.service_hash;
			// Counts how many stack samples have been taken for this transaction.
			ctx.profileActive++;

			// The step carries the pack's seq and gets the same elapsed value as start_time, which
			// ties the profile entry to the pack sent below.
			ActiveStackStep step = new ActiveStackStep(actStack.seq);
			step.hasCallstack = true;
			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			actStack.elapsed = step.start_time = ctx.getElapsedTime();
			ctx.profile.addTail(step);

			// Depth is capped by configuration; a 40-frame stack with depth 30 sends only the top
			// 30 frames.
			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				// XOR of all frame hashes gives an order-independent stack signature; frames
				// hashing to 5 and 3 give 6.
				actStack.callstack_hash ^= actStack.callstack[i];

				// Registers the frame text under its hash, so that receivers can resolve the ints
				// in callstack.
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}

			// The flag is true only for the 100th, 200th and later packs sent in this pass.
			DataPackSender.send(actStack, (sent % 100 == 0));
		}
	}

	/**
	 * Builds column-oriented output: every named list gets one entry per non-null context, so
	 * index i in all lists describes the same transaction. There is no cap on rows.
	 */
	public static MapValue getActiveTxList() {
		MapValue out = new MapValue();
		ListValue time = out.newList("time");
		ListValue tx_hash = out.newList("tx_hash");
		ListValue tx_name = out.newList("tx_name");
		ListValue profile = out.newList("profile");
		ListValue ip = out.newList("ip");
		ListValue userid = out.newList("userid");
		ListValue elapsed = out.newList("elapsed");
		ListValue cputime = out.newList("cputime");
		ListValue malloc = out.newList("malloc");

		ListValue sqlCount = out.newList("sqlCount");
		ListValue sqlTime = out.newList("sqlTime");

		ListValue fetchCount = out.newList("fetchCount");
		ListValue fetchTime = out.newList("fetchTime");
		ListValue httpcCount = out.newList("httpcCount");
		ListValue httpcTime = out.newList("httpcTime");

		ListValue threadId = out.newList("threadId");
		ListValue threadStat = out.newList("threadStat");

		ListValue act_dbc = out.newList("act_dbc");
		ListValue act_sql = out.newList("act_sql");
		ListValue act_httpc = out.newList("act_httpc");

		// One timestamp is shared by all rows of this snapshot.
		long currentTime = DateUtil.currentTime();

		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;
			time.add(currentTime);
			tx_hash.add(ctx.service_hash);
			tx_name.add(ctx.service_name);
			profile.add(ctx.txid);
			ip.add(ctx.remoteIp);
			userid.add(ctx.userToken);
			elapsed.add(ctx.getElapsedTime());
			// CPU time and allocation are deltas from the values recorded at transaction start,
			// read for the traced thread's id; cputime is narrowed to int.
			cputime.add((int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));
			malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);

			sqlCount.add(ctx.sql_count);
			sqlTime.add(ctx.sql_time);

			fetchCount.add(ctx.rs_count);
			fetchTime.add(ctx.rs_time);

			httpcCount.add(ctx.httpc_count);
			httpcTime.add(ctx.httpc_time);

			threadId.add(ctx.tx_threading_id);
			threadStat.add(ThreadStateEnum.getState(ctx.thread));

			SqlStepX sql = ctx.sql;
			// Zero placeholders keep act_dbc and act_sql the same length as the other columns when
			// no SQL is running.
			if (sql != null) {
				act_dbc.add(sql.dbc);
				act_sql.add(sql.hash);
			} else {
				act_dbc.add(0L);
				act_sql.add(0L);
			}
			act_httpc.add(ctx.active_httpc_hash);
		}
		return out;
	}

	/**
	 * Fills the map only if the thread's current context still has the requested txid; otherwise
	 * it returns an empty map, so a thread that has moved on to another transaction is not
	 * reported under the old one.
	 */
	public static MapValue getCurrentStackDetail(long threadId, long profile) {
		MapValue out = new MapValue();
		TraceContext ctx = TraceContextManager.getContext(threadId);
		if (ctx != null && ctx.txid == profile) {
			out.put("time", DateUtil.now());
			out.put("tx_hash", ctx.service_hash);
			out.put("tx_name", ctx.service_name);
			out.put("profile", ctx.txid);
			out.put("ip", ctx.remoteIp);
			out.put("userid", ctx.userToken);
			out.put("elapsed", ctx.getElapsedTime());
			out.put("cputime", (int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));
			// malloc is left out when the start allocation was not recorded as a positive value.
			if (ctx.start_malloc > 0)
				out.put("malloc", SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);

			out.put("sqlCount", ctx.sql_count);
			out.put("sqlTime", ctx.sql_time);

			out.put("fetchCount", ctx.rs_count);
			out.put("fetchTime", ctx.rs_time);

			out.put("httpcCount", ctx.httpc_count);
			out.put("httpcTime", ctx.httpc_time);

			out.put("threadId", ctx.tx_threading_id);
			out.put("threadStat", ThreadStateEnum.getState(ctx.thread));

			if (ctx.http_host != null)
				out.put("httpHost", ctx.http_host);
			if (ctx.http_content_type != null)
				out.put("httpContentType", ctx.http_content_type);
			if (ctx.http_url != null)
				out.put("httpURL", ctx.http_url.toString());

			SqlStepX sql = ctx.sql;
			if (sql != null) {
				out.put("act_dbc", sql.dbc);
				out.put("act_sql", sql.hash);
				if (sql.p1 != null)
					out.put("act_sql_p1", new BlobValue(sql.p1));
				if (sql.p2 != null)
					out.put("act_sql_p2", new BlobValue(sql.p2));
				// Time since the current SQL started, clamped at 0; elapsed 1200 with
				// sql.start_time 900 gives 300. If an HTTP call is also active, act_elapsed is
				// overwritten below with that call's time.
				int tm = ctx.getElapsedTime() - sql.start_time;
				out.put("act_elapsed", tm < 0 ? 0 : tm);
			}
			if (ctx.active_httpc_hash != 0) {
				out.put("act_httpc", ctx.active_httpc_hash);
				out.put("act_httpc_host", ctx.httpc_host);
				out.put("act_httpc_port", ctx.httpc_port);
				int tm = ctx.getElapsedTime() - ctx.httpc_stime;
				out.put("act_elapsed", tm < 0 ? 0 : tm);
			}

			out.put("method", ctx.http_method);
			if (ctx.mtid != 0) {
				out.put("mtid", ctx.mtid);
				out.put("mdepth", ctx.mdepth);
				out.put("mcaller", ctx.mcaller_txid);
				out.put("mcaller_pcode", ctx.mcaller_pcode);
			}

			StackTraceElement[] se = ctx.thread.getStackTrace();
			// A stack of zero or one frames is omitted. Otherwise every frame is sent as text, not
			// capped by trace_active_callstack_depth.
			if (se != null && se.length > 1) {
				ListValue stack = new ListValue();
				for (int i = 0; i < se.length; i++) {
					stack.add(se[i].toString());
				}
				out.put("callstack", stack);

			}
		}
		return out;
	}

}
