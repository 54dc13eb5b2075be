/*
 * Computes the active-transaction counters each counter period by walking every TraceContext. It
 * buckets contexts by elapsed time and by what they are waiting on, and records their active
 * users. It can also stop threads or end Play2 transactions that run too long. The constructor
 * starts the stack-dump and thread-dump singletons, and process() triggers a thread dump once the
 * context count reaches thread_dump_actx.
 */
package valvadex.agent.counter.task;

import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TracePlay2;
import valvadex.error.LOST_TRACE;
import valvadex.lang.pack.CounterPack1;

public class ActiveTranCount implements ICounterTask {
	Configure conf = Configure.getInstance();

	public ActiveTranCount() {
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();
		ThreadDump.getInstance();
	}

	public void process(final CounterPack1 pack) {
		pack.active_tx_slice = new short[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		ArrayList<TraceContext> terminate = new ArrayList<TraceContext>();
		if (conf.thread_dump_enabled) {
			if (conf.thread_dump_actx > 0 && TraceContextManager.size() >= conf.thread_dump_actx) {
				ThreadDump.trigger();
			}
		}
		pack.active_stat = new short[5];
		while (en.hasMoreElements()) {
			final TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;
			// Closed contexts are passed to endAsync and left out of every count.
			if (ctx.closed == true) {
				TraceContextManager.endAsync(ctx.tx_threading_id);
				continue;
			}
			int elapsed = ctx.getElapsedTime();
			// With yellow 3000 and red 8000, an elapsed time of 2500 goes to slot 0, 5000 to slot
			// 1 and 9000 to slot 2.
			if (elapsed < conf.trace_active_transaction_yellow_time) {
				pack.active_tx_slice[0]++;
			} else if (elapsed < conf.trace_active_transaction_red_time) {
				pack.active_tx_slice[1]++;
			} else {
				pack.active_tx_slice[2]++;
			}
			pack.active_tx_count++;
			// Only the first matching condition counts, in the order SQL, HTTP call, DB open,
			// socket connect; a context with none of these goes to slot 0.
			if (ctx.sql != null) {
				pack.active_stat[1]++;
			} else if (ctx.active_httpc_hash != 0) {
				pack.active_stat[2]++;
			} else if (ctx.db_opening) {
				pack.active_stat[3]++;
			} else if (ctx.socket_connecting) {
				pack.active_stat[4]++;
			} else {
				pack.active_stat[0]++;
			}

			// auto thread kill
			if (conf.auto_thread_kill_elapsed >= 1000 && conf.auto_thread_kill_elapsed < elapsed) {
				// Applies only when auto_thread_kill_elapsed is at least 1000. The flag limits
				// stop() to once per context, but the log line repeats each period while the
				// context is still listed.
				try {
					if (ctx.thread_auto_killed == false) {
						ctx.thread_auto_killed = true;
						ctx.thread.stop();
					}
					long thrid = ctx.thread == null? 0:ctx.thread.getId();
					String tname = ctx.thread == null? "unknown":ctx.thread.getName();
					Logger.info("THREAD-KILL", "auto thread killed url=" + ctx.service_name + " thread=["+ thrid +"] "+ tname);
				} catch (Throwable e) {
				}
			}
			if (Configure.PLAY2_ENABLED) {
				// collect long running transactions to be terminated
				if (conf.play2_max_active_time > 0 && elapsed >= conf.play2_max_active_time) {
					terminate.add(ctx);
				}
			}
			MeterUsers.addActive(ctx.userToken);
		}
		// Contexts are collected during the walk and ended only after it has finished.
		if (Configure.PLAY2_ENABLED) {
			for (int i = 0; i < terminate.size(); i++) {
				TraceContext ctx = terminate.get(i);
				TracePlay2.endThrow(new TraceHttpc.Stat(ctx), LOST_TRACE.instance);
			}
		}
	}
}
