/*
 * Accumulates SQL call counts, errors, elapsed time and fetch totals under the instance lock until
 * the counter task swaps in an empty bucket.
 */
package valvadex.agent.counter.meter;

/**
 * SQL executions and fetches since the Sql counter task last took the bucket.
 */
public class MeterSQL {
	private static final MeterSQL inst = new MeterSQL();

	public static MeterSQL getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public int error;
		public long time;
		public int fetch_count;
		public long fetch_time;
	}

	private Bucket bucket = new Bucket();

	public synchronized void add(int elapsed, boolean error) {
		bucket.count++;
		// A negative elapsed still counts the call but adds no time: add(-5, true) raises count
		// and error by one and leaves time unchanged.
		bucket.time += Math.max(0, elapsed);
		if (error)
			bucket.error++;
	}

	public synchronized void addFetch(int count, int time) {
		bucket.fetch_count += count;
		bucket.fetch_time += time;
	}

	public synchronized Bucket getAndResetBucket() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}
}
