/*
 * Finishes a traced transaction. It bumps the remote-IP and user-agent counters, the optional
 * login, domain, referer and multi-tier caller stats, and the per-service TransactionRec, then
 * decides whether the ProfilePack is sent. Hashed strings are registered in DataTextAgent so the
 * hashes can be resolved later. The gate lets rejected profiles through at most once per second.
 * Otherwise it skips fast, error-free transactions without an mtid once the service has been
 * profiled. Blocking detection and the profile_enabled switch run only after that gate.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class DataProfileAgent {

	private static Configure conf = Configure.getInstance();

	/**
	 * Millisecond time of the last rejected profile allowed through. It is static, so the
	 * one-per-second limit is shared by all callers.
	 */
	private static long last_reject = 0;

	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {

		StatRemoteIp.getInstance().incRemoteIp(ctx.remoteIp);

		StatUserAgent.getInstance().incUserAgent(ctx.userAgent);

		TxRecord transaction = profile.transaction;

		if (ctx.login != null) { // login stat
			// The login hash is stored on the record whenever a login exists, even when
			// stat_login_enabled is off.
			transaction.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(transaction.login, ctx.login);
			if (conf.stat_login_enabled) {
				TimeCount tc = StatTranxLogin.getInstance().getService(transaction.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (ctx.error != 0) {
						tc.error++;
					}
					tc.time += transaction.elapsed;
				}
			}
		}
		// domain
		if (conf.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = StatTranxDomain.getInstance().getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (ctx.error != 0) {
					tc.error++;
				}
				tc.time += transaction.elapsed;
			}
		}
		// referer
		if (conf.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = StatTranxReferer.getInstance().getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (ctx.error != 0) {
					tc.error++;
				}
				tc.time += transaction.elapsed;
			}
		}

		// caller - MTRACE
		if (conf.stat_mtrace_enabled && ctx.mcaller_pcode != 0l) {
			StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
			// The chained assignment writes the caller pcode into both the stat key and the
			// transaction record. The spec and url hashes below do the same.
			key.caller_pcode = transaction.mcaller_pcode = ctx.mcaller_pcode;

			if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
				key.caller_spec = transaction.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
				DataTextAgent.MTRACE_SPEC.add(key.caller_spec, ctx.mcaller_spec);
			}
			if (ctx.mcaller_url != null && ctx.mcaller_url.length() > 0) {
				key.caller_url = transaction.mcaller_url = HashUtil.hash(ctx.mcaller_url);
				DataTextAgent.MTRACE_CALLER_URL.add(key.caller_url, ctx.mcaller_url);
			}
			key.url = ctx.service_hash;
			TimeCount tc = StatTranxMtCaller.getInstance().getService(key);
			if (tc != null) {
				tc.count++;
				if (ctx.error != 0) {
					tc.error++;
				}
				tc.time += transaction.elapsed;
			}
		}

		// When getService returns null, the counters and the skip checks are bypassed, so the
		// profile goes on to blocking detection and sending.
		TransactionRec stat = StatTranx.getInstance().getService(transaction.service);
		if (stat != null) {
			stat.count++;
			if (transaction.error != 0L) {
				stat.error++;
			}
			stat.time_sum += transaction.elapsed;
			if (transaction.elapsed > stat.time_max) {
				stat.time_max = transaction.elapsed;
			}
			stat.sql_count += transaction.sqlCount;
			stat.sql_time += transaction.sqlTime;
			stat.sql_fetch += transaction.sqlFetchCount;
			stat.sql_fetch_time += transaction.sqlFetchTime;
			stat.httpc_count += transaction.httpcCount;
			stat.httpc_time += transaction.httpcTime;

			stat.malloc_sum += transaction.malloc;
			stat.cpu_sum += transaction.cpuTime;

			// rejected profiles are sent at most once per second
			if (rejected) {
				long now = System.currentTimeMillis();
				// Example: with last_reject at 10000, a rejected call at 10500 returns here. A
				// call at 11000 passes and sets last_reject to 11000.
				if (now < last_reject + 1000)
					return;
				last_reject = now;
			} else {
				// Example: with profile_basetime 3000, a 1200 ms error-free call with mtid 0
				// returns here once the service has profiled set. While profiled is false, the
				// call passes.
				if (stat.profiled && transaction.elapsed < conf.profile_basetime && transaction.error == 0
						&& ctx.mtid == 0) {
					return;
				}
			}
			// Once set, later fast, clean calls for this service are filtered by the check above.
			stat.profiled = true;
		}

		// blocking(waiting) Detect
		if (conf.blocking_detect_enabled) {
			if (transaction.elapsed >= conf.blocking_detect_time) {
				BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, ctx.start_time, transaction.elapsed);
			}
		}

		if (conf.profile_enabled == false)
			return;

		Step[] steps = ctx.profile.getSteps();

		try {
			// The active flag is true only when ctx.profileActive is positive.
			transaction.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			DataPackSender.send(profile);
		} catch (Throwable t) {
			// Failures while building or sending are printed and swallowed, so the traced request
			// is not disturbed.
			t.printStackTrace();
		}
	}
}
