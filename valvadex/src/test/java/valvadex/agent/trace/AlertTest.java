/*
 * Raises heap, CPU and HTTP-call alerts twice within their intervals and expects one event per
 * kind, with httpcStatus and httpcError sharing one interval. With heap_event_interval at 0, the
 * next heap alert goes out again.
 */
package valvadex.agent.trace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.net.TestQueue;

public class AlertTest {
	@Test
	public void eachKindIsHeldBackForItsInterval() throws Exception {
		Configure conf = Configure.getInstance();
		conf.heap_event_interval = conf.cpu_event_interval = conf.httpc_event_interval = 60000;
		// Zeroing the last-event times lets the first alert of each kind through.
		Alert.last_heap_event = Alert.last_cpu_event = Alert.last_httpc = 0;
		try (TestQueue q = new TestQueue()) {
			Alert.heapRate(95);
			Alert.heapRate(96);
			Alert.cpuRate(95); // not held back by the heap event
			Alert.httpcStatus(1, 80, 2, "/a", 500, "Server Error");
			Alert.httpcError(2, "/a", "refused"); // the same interval as the status
			assertEquals(Arrays.asList("HIGH_HEAP_MEM_USAGE", "HIGH_CPU_USAGE", "HTTP_ERROR"), q.events());

			conf.heap_event_interval = 0;
			Alert.heapRate(97);
			assertEquals(Arrays.asList("HIGH_HEAP_MEM_USAGE"), q.events());
		}
	}
}
