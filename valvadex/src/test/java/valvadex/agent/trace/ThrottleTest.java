/*
 * Configures blocked IPs and passing URLs, applies them with ConfObserver.run, and checks
 * isBlocking and isPassing. A URL outside the passing list and prefix is refused. Once target URLs
 * are set, only those are refused. The finally block clears the settings and applies them again.
 */
package valvadex.agent.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;

public class ThrottleTest {
	/**
	 * isPassing takes both the hash and the text of the URL, and the hash comes from HashUtil.
	 */
	static boolean passing(String url) {
		return Throttle.isPassing(HashUtil.hash(url), url);
	}

	@Test
	public void blockedIpsAndUrlsPassingTheLimit() {
		Configure conf = Configure.getInstance();
		conf.throttle_blocking_ip = "10.0.0.1, 10.0.0.2";
		conf.throttle_passing_url = "/pass";
		conf.throttle_passing_url_prefix = "/free/";
		ConfObserver.run();
		try {
			assertTrue(Throttle.isBlocking(1, IPUtil.toInt("10.0.0.2")));
			assertFalse(Throttle.isBlocking(1, IPUtil.toInt("10.0.0.3")));
			assertTrue(passing("/pass"));
			assertTrue(passing("/free/a"));
			assertFalse(passing("/other"));
			assertFalse(passing("/other"));
			// with target URLs, only those are rejected
			conf.throttle_target_urls.put(HashUtil.hash("/other"));
			assertFalse(passing("/other"));
			assertTrue(passing("/x"));
		} finally {
			conf.throttle_blocking_ip = conf.throttle_passing_url = conf.throttle_passing_url_prefix = "";
			conf.throttle_target_urls = new IntSet();
			ConfObserver.run();
		}
	}
}
