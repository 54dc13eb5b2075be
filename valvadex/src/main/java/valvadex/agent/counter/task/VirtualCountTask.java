/*
 * Turns the counts held by VirtualAgent into one VirtualCountPack per vtype on each counter cycle
 * and sends each through DataPackSender, stamped with the time of the CounterPack1 being
 * processed.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.VirtualAgent;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.VirtualCountPack;
import valvadex.lang.value.Value;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class VirtualCountTask implements ICounterTask {
	@Override
	public void process(CounterPack1 pack) {
		// Returns early when VirtualAgent reports no entries, so no empty packs are sent.
		if (VirtualAgent.size() == 0)
			return;
		StringKeyLinkedMap<LongKeyLinkedMap<Value>> tmp = VirtualAgent.getAndReset();
		StringEnumer en = tmp.keys();
		while (en.hasMoreElements()) {
			String vtype = en.nextString();
			LongKeyLinkedMap<Value> table = tmp.get(vtype);
			VirtualCountPack vp = new VirtualCountPack();
			vp.vtype = vtype;
			vp.table = table;
			vp.time = pack.time;
			DataPackSender.send(vp);
		}
	}

}
