/*
 * Sends the realtime-user HyperLogLog each period as a RealtimeUserPack1 that carries its
 * estimated cardinality and raw bytes, stamped with the counter pack's time. Nothing is sent when
 * the feature is disabled or no sketch exists.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.cardinality.HyperLogLog;

public class RealtimeUser implements ICounterTask {
	public RealtimeUser() {
		MeterUsers.getRealtimeUsers();
	}

	@Override
	public void process(CounterPack1 p) {
		if (Configure.getInstance().realtime_user_enabled == false) {
			return;
		}
		HyperLogLog hll = MeterUsers.getRealtimeUsers();
		if (hll == null)
			return;
		RealtimeUserPack1 pk = new RealtimeUserPack1();
		pk.time = p.time;
		pk.cadinality = (int) hll.cardinality();
		pk.logbits = hll.getBytes();
		DataPackSender.send(pk);

	}

}
