/*
 * Accumulates service-call count, total elapsed time and error count into two independent
 * accumulators, and the Bucket also feeds a hit map. Each accumulator is drained by its own
 * getAndReset method, which swaps in a fresh object. All three methods synchronize on the
 * singleton, so an add lands wholly in either the old or the new accumulator.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.pack.HitMapPack1;

public class MeterService {
	static private MeterService inst = new MeterService();

	static public MeterService getInstance() {
		return inst;
	}

	public static class Bucket {
		public HitMapPack1 hitmap = new HitMapPack1();
		public int count;// Count Stat
		public long timesum;
		public int error;
	}

	public static class Tick {
		public int count;// Count Stat
		public long timesum;
		public int error;
	}

	Configure conf = Configure.getInstance();
	Bucket bucket = new Bucket();
	Tick bucketTick = new Tick();

	/**
	 * A negative elapsed is clamped to 0 before it is added to the sums and the hit map.
	 */
	public synchronized void add(int serviceHash, int elapsed, boolean err,
			int status, boolean xsql) {
		if (elapsed < 0) {
			elapsed = 0;
		}

		Tick b2 = bucketTick;
		b2.count++;
		b2.timesum += elapsed;

		Bucket b = bucket;
		b.count++;
		b.timesum += elapsed;
		if (err) {
			b2.error++;
			b.error++;
		}

		b.hitmap.add(elapsed, err);
	}

	public synchronized Bucket getAndResetBucket() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}

	public synchronized Tick getAndResetTick() {
		Tick b = bucketTick;
		bucketTick = new Tick();
		return b;
	}
}
