/*
 * Accumulates outgoing HTTP call counts, errors and elapsed time under the instance lock until the
 * counter task swaps the bucket for an empty one.
 */
package valvadex.agent.counter.meter;

/**
 * Outgoing HTTP calls since the HttpC counter task last took the bucket.
 */
public class MeterHTTPC {
	private static final MeterHTTPC inst = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public int error;
		public long time;
	}

	private Bucket bucket = new Bucket();

	public synchronized void add(int elapsed, boolean error) {
		bucket.count++;
		bucket.time += Math.max(0, elapsed);
		if (error)
			bucket.error++;
	}

	/**
	 * Swapping rather than clearing hands the caller a bucket that no later add can change.
	 */
	public synchronized Bucket getAndResetBucket() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}
}
