/*
 * Sends four ended transactions of one URL through DataProfileAgent.sendProfile, then sends every
 * statistics table. It checks which profiles reach the queue and what each table's pack holds.
 * Packs are gathered by id or class name up to an end marker, and a second round of sends shows
 * the tables were emptied.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TestQueue;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

/** Ended transactions feed the five-minute tables; the send() TimingSender calls queues each table's pack. */
public class TransactionStatsTest {
	static final int URL = HashUtil.hash("/stats");
	static Configure conf = Configure.getInstance();

	/**
	 * Fills a context with fixed hashes for remote IP, user agent, host and referer. Login, caller
	 * spec and caller URL are given as strings, and the sent transaction is expected to hold their
	 * hashes.
	 */
	static void profile(int elapsed, long error, long mtid) {
		TraceContext ctx = new TraceContext(1) {
		};
		ctx.service_hash = URL;
		ctx.remoteIp = 15;
		ctx.userAgent = 14;
		ctx.http_host_hash = 11;
		ctx.referer = 12;
		ctx.login = "kim";
		ctx.mcaller_pcode = 13;
		ctx.mcaller_spec = "spec";
		ctx.mcaller_url = "/caller";
		ctx.mtid = mtid;
		ctx.error = error;
		ProfilePack p = new ProfilePack();
		p.transaction.service = URL;
		p.transaction.elapsed = elapsed;
		p.transaction.error = error;
		DataProfileAgent.sendProfile(ctx, p, false);
	}

	/** The value in column key of URL's row. */
	static long col(StatGeneralPack p, String key) {
		ListValue url = (ListValue) p.data.get("url");
		// Finds URL's index in the url column and reads the same index of the key column. The loop
		// has no end condition, so the row must be present.
		for (int i = 0;; i++)
			if (url.getLong(i) == URL)
				return ((ListValue) p.data.get(key)).getLong(i);
	}

	@Test(timeout = 30000)
	public void profilesFeedTheTablesTimingSenderSends() throws Exception {
		// Turns on the domain, referer, login and multi-transaction tables checked below; finally
		// turns them off again.
		conf.stat_domain_enabled = conf.stat_referer_enabled = conf.stat_login_enabled = conf.stat_mtrace_enabled = true;
		try (TestQueue q = new TestQueue()) {
			TcpRequestMgr mgr = q.mgr;
			profile(100, 0, 0); // the first profile of a URL is sent
			profile(200, 0, 0); // later ones faster than profile_basetime are not,
			profile(50, 9, 0); // unless failed
			profile(60, 0, 7); // or in a multi-transaction trace
			StatTranx.getInstance().send(1);
			StatTranxDomain.getInstance().send(1);
			StatTranxReferer.getInstance().send(1);
			StatTranxLogin.getInstance().send(1);
			StatTranxMtCaller.getInstance().send(1);
			StatUserAgent.getInstance().send(1);
			StatRemoteIp.getInstance().send(1);
			ProfilePack end = new ProfilePack();
			// Added through addProfile, the marker comes out after every pack and after the
			// profiles queued before it.
			mgr.addProfile(0, false, end);

			int profiles = 0;
			Map<String, AbstractPack> got = new HashMap<String, AbstractPack>();
			for (AbstractPack p; (p = mgr.queue.get().pack) != end;) {
				if (p instanceof ProfilePack && ((ProfilePack) p).transaction.service == URL) {
					TxRecord t = ((ProfilePack) p).transaction;
					assertEquals(HashUtil.hash("kim"), t.login);
					assertEquals(13, t.mcaller_pcode);
					assertEquals(HashUtil.hash("spec"), t.mcaller_spec);
					assertEquals(HashUtil.hash("/caller"), t.mcaller_url);
					profiles++;
				}
				// StatGeneralPacks are keyed by id because several tables share that class; other
				// packs are keyed by class name.
				got.put(p instanceof StatGeneralPack ? ((StatGeneralPack) p).id : p.getClass().getSimpleName(), p);
			}
			assertEquals(3, profiles);
			String tx = null;
			for (TransactionRec r : ((StatTransactionPack) got.get("StatTransactionPack")).records)
				if (r.hash == URL)
					tx = r.count + " " + r.error + " " + r.time_sum + " " + r.time_max;
			// All four transactions count: 100 + 200 + 50 + 60 = 410 ms summed, 200 ms at most,
			// and one error from the call with error 9.
			assertEquals("4 1 410 200", tx);
			// These tables count all four calls, profiled or not, under the hashes set in profile.
			assertEquals(4, ((StatUserAgentPack) got.get("StatUserAgentPack")).userAgents.get(14));
			assertEquals(4, ((StatRemoteIpPack) got.get("StatRemoteIpPack")).ipTable.get(15));
			StatGeneralPack dom = (StatGeneralPack) got.get("dom"), ref = (StatGeneralPack) got.get("referer"),
					login = (StatGeneralPack) got.get("login"), mt = (StatGeneralPack) got.get("mt");
			assertEquals(11, col(dom, "domain"));
			assertEquals(12, col(ref, "referer"));
			assertEquals(HashUtil.hash("kim"), col(login, "login"));
			assertEquals(13, col(mt, "caller_pcode"));
			assertEquals(HashUtil.hash("spec"), col(mt, "caller_spec"));
			assertEquals(HashUtil.hash("/caller"), col(mt, "caller_url"));
			for (StatGeneralPack p : new StatGeneralPack[] { dom, ref, login, mt })
				assertEquals(p.id, "4 1 410", col(p, "count") + " " + col(p, "error") + " " + col(p, "time"));

			// the tables start afresh: nothing more to send
			StatTranxDomain.getInstance().send(2);
			StatUserAgent.getInstance().send(2);
			// A pack queued by either send would come out before this marker.
			mgr.addProfile(0, false, end);
			assertSame(end, mgr.queue.get().pack);
		} finally {
			conf.stat_domain_enabled = conf.stat_referer_enabled = conf.stat_login_enabled = conf.stat_mtrace_enabled = false;
		}
	}
}
