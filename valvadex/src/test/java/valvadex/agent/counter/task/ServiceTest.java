/*
 * Feeds calls into the MeterService singleton and checks what Service.process writes into a
 * CounterPack1. It expects the period's count, errors and summed time, plus tps and response time
 * averaged over the periods of the last 30 seconds by pack time.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.pack.CounterPack1;

public class ServiceTest {
	static CounterPack1 pack(long time) {
		CounterPack1 p = new CounterPack1();
		p.time = time;
		p.duration = 5;
		return p;
	}

	@Test
	public void periodFiguresAndThirtySecondAverages() {
		MeterService m = MeterService.getInstance();
		m.getAndResetBucket();
		Service task = new Service();
		m.add(1, 100, false, 200, false);
		m.add(1, 300, true, 500, false);
		CounterPack1 p = pack(100000);
		task.process(p);
		assertEquals("2 1 400", p.service_count + " " + p.service_error + " " + p.service_time);
		// Two calls in a 5-second period give 2 / 5 = 0.4 tps, and 400 ms over two calls gives 200
		// ms.
		assertEquals(0.4, p.tps, 0.001);
		assertEquals(200, p.resp_time);

		// each period of the last 30 s weighs the same: a quiet one halves both
		p = pack(105000);
		task.process(p);
		assertEquals(0, p.service_count);
		assertEquals(0.2, p.tps, 0.001);
		assertEquals(100, p.resp_time);

		// older periods drop out
		m.add(1, 50, false, 200, false);
		p = pack(135001);
		task.process(p);
		assertEquals(0.2, p.tps, 0.001);
		assertEquals(50, p.resp_time);
	}
}
