/*
 * Decides per request whether a URL skips sampling (isPassing) or is blocked (isBlocking), using
 * sets of URL hashes and IPs built from comma-separated config strings. The static initializer
 * builds the passing and blocking sets once. It then registers a config observer that rebuilds
 * them and clears the two decision caches whenever the combined hash of the four config strings
 * changes. isPassing checks its caches before the exact-hash and prefix tests and records each
 * outcome. isBlocking returns false at once when both blocking sets are empty.
 */
package valvadex.agent.trace;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class Throttle {
	// Sampling 하지 않을 URL
	private static IntLinkedSet passed = new IntLinkedSet().setMax(10000);
	/**
	 * Caches hashes already found not passing, so repeated misses skip the prefix scan; like
	 * passed, it is bounded by setMax(10000).
	 */
	private static IntLinkedSet notKnown = new IntLinkedSet().setMax(10000);
	private static IntSet passingUrlSet = new IntSet();
	private static String[] passingPrefix = new String[0];
	private static boolean blocking_enabled = false;

	private static IntSet blockingUrlSet = new IntSet();
	private static IntSet blockingIPSet = new IntSet();

	static Configure conf = Configure.getInstance();

	/**
	 * Static initializers run in textual order, so this fingerprint exists before the block below,
	 * and the observer compares against it.
	 */
	private static int valueHash = getHash();
	static {
		Configure conf = Configure.getInstance();
		passingUrlSet = getThrottleUrlSet(conf.throttle_passing_url, ",");
		passingPrefix = getThrottlePassingPrefix(conf.throttle_passing_url_prefix, ",");

		blockingUrlSet = getThrottleUrlSet(conf.throttle_blocking_url, ",");
		blockingIPSet = getThrottleIP(conf.throttle_blocking_ip, ",");

		blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;
		
		// Rebuilds only when the fingerprint differs. passed and notKnown are cleared because they
		// hold decisions made under the old rules.
		ConfObserver.add("ThrottleUtil", new Runnable() {
			public void run() {				
				int newHash = getHash();
				if (valueHash != newHash) {
					valueHash = newHash;
					passingUrlSet = getThrottleUrlSet(conf.throttle_passing_url, ",");
					passingPrefix = getThrottlePassingPrefix(conf.throttle_passing_url_prefix, ",");
					passed.clear();
					notKnown.clear();

					blockingUrlSet = getThrottleUrlSet(conf.throttle_blocking_url, ",");
					blockingIPSet = getThrottleIP(conf.throttle_blocking_ip, ",");

					blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;
				}
			}
		});
	}

	public static boolean isBlocking(int urlhash, int ip) {
		if (blocking_enabled == false) {
			return false;
		}
		if (blockingIPSet.contains(ip)) {
			return true;
		}
		if (blockingUrlSet.contains(urlhash)) {
			return true;
		}
		return false;
	}

	public static boolean isPassing(int hash, String url) {
		// A non-empty target list reverses the logic: only listed hashes are sampled (false),
		// every other URL passes, and the caches and passing lists are not consulted.
		if (conf.throttle_target_urls.size() > 0) {
			if (conf.throttle_target_urls.contains(hash)) {
				return false;
			} else {
				return true;
			}
		}
		if (notKnown.contains(hash)) {
			return false;
		}
		if (passed.contains(hash)) {
			return true;
		}
		if (passingUrlSet.contains(hash)) {
			passed.put(hash);
			return true;
		}
		// Prefixes are matched on the raw url rather than the hash; a hit is cached by hash, so
		// the next call returns from passed.
		for (int i = 0; i < passingPrefix.length; i++) {
			if (url.startsWith(passingPrefix[i])) {
				passed.put(hash);
				return true;
			}
		}
		notKnown.put(hash);
		return false;
	}

	private static IntSet getThrottleUrlSet(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			// A null token array yields an empty set, the same as a null value.
			if (vv == null) {
				return set;
			}
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0)
					set.put(HashUtil.hash(x));
			}
		}
		return set;
	}

	private static IntSet getThrottleIP(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null) {
				return set;
			}
			for (String x : vv) {
				int ip = IPUtil.toInt(StringUtil.trimToEmpty(x));
				// Entries that IPUtil.toInt turns into 0 are dropped.
				if(ip != 0)
					set.put(ip);
			}
		}
		return set;
	}

	private static String[] getThrottlePassingPrefix(String value, String deli) {
		// The HashSet drops duplicate prefixes; array order is unspecified, which is harmless
		// since any match returns true.
		HashSet<String> set = new HashSet<String>();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null) {
				return new String[0];
			}
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0)
					set.add(x);
			}
		}

		return set.toArray(new String[set.size()]);
	}

	private static int getHash() {
		Configure conf = Configure.getInstance();
		String k1 = StringUtil.trimEmpty(conf.throttle_passing_url);
		String k2 = StringUtil.trimEmpty(conf.throttle_passing_url_prefix);
		String k3 = StringUtil.trimEmpty(conf.throttle_blocking_url);
		String k4 = StringUtil.trimEmpty(conf.throttle_blocking_ip);
		// XOR of the four trimmed strings' hash codes; the observer rebuilds only when this value
		// changes.
		return k1.hashCode() ^ k2.hashCode() ^ k3.hashCode() ^ k4.hashCode();
	}

}
