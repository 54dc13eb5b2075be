/*
 * Boots the agent and then, every 5 seconds on the wall-clock boundary, sends a VirtualCountPack
 * of vtype vtest with random open and close counts for two virtual objects under the agent's
 * object name. This drives VirtualAgent's name registration and pack sending end to end.
 */
package valvadex.agent.counter;

import java.util.Random;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.VirtualCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class VirtualTest {

	/**
	 * Same alignment as the counter loop: skip 2 s, then poll every 200 ms until the second is a
	 * multiple of interval.
	 */
	private void sleepx(int interval) {
		ThreadUtil.sleep(2000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	public static void main(String[] args) {
		AgentBoot.boot(null);
		VirtualTest x = new VirtualTest();
		x.process();
	}

	private void process() {
		SecurityMaster sm = SecurityMaster.getInstance();
		String o1 = sm.ONAME + "/Context1/Main";
		String o2 = sm.ONAME + "/Context2/Main";

		Random rand = new Random();

		while (true) {
			sleepx(5);
			VirtualCountPack p = new VirtualCountPack();
			p.pcode = sm.PCODE;
			p.oid = sm.OID;
			// The time is aligned down to 5000 ms, matching the 5 s wake-up.
			p.time = DateUtil.now() / 5000 * 5000;
			p.vtype = "vtest";
			// Registering the names each cycle also enables VirtualAgent.sendCidInfo.
			int o1h = VirtualAgent.virOid(o1);
			int o2h = VirtualAgent.virOid(o2);
			p.put(o1h, VirtualAgent.open_count, new DecimalValue(rand.nextInt(2000)));
			p.put(o1h, VirtualAgent.close_count, new DecimalValue(rand.nextInt(1500)));
			p.put(o2h, VirtualAgent.open_count, new DecimalValue(rand.nextInt(200)));
			p.put(o2h, VirtualAgent.close_count, new DecimalValue(rand.nextInt(150)));
			System.out.println(p);
			DataPackSender.send(p);
		}

	}
}
