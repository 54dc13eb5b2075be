/*
 * Each counter period, resends the boot info, component versions and agent name on a long timer.
 * It sends method text once a connection has settled, and sends a SILENT_SHUTDOWN event while a
 * per-process shutdown file exists.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
	public static ParamPack info;
	public long startTime = System.currentTimeMillis();
	public void process(CounterPack1 p) {
		long now = System.currentTimeMillis();
		// The first send happens 5 minutes after construction. Then startTime jumps to now + 12 h,
		// so later sends come 12 h 5 min apart.
		if (now > startTime + 300000L) {
			startTime = now + 12 * 3600 * 1000;
			DataPackSender.sendBoot(info);
			ComponentsVersions.send();
			SecurityMaster sm = SecurityMaster.getInstance();
			if (sm.ONAME != null) {
				DataTextAgent.getIndatance().add((byte) 13, sm.OID, sm.ONAME);
			}
		}
		if(TcpSession.last_connected_time>0){
			if(now > TcpSession.last_connected_time + 5000L ){
				// The flag is static, so the text reset happens once for all instances, on the
				// first period more than 5 s after a connection.
				if(first_connected){
					first_connected = false;
					DataTextAgent.getIndatance().reset();
				}
				DataTextAgent.sendMethodAfterBoot();
			}
		}
		checkAutoScaleIn();
	}
	private int pid = SysJMX.getProcessPID();
	private void checkAutoScaleIn(){
		String home = System.getProperty("valvadex.home", ".");
		// While a "<pid>.shutdown" file exists in valvadex.home, every period sends a
		// SILENT_SHUTDOWN event.
		File file = new File(home, pid + ".shutdown");
		if(file.exists()){
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			DataPackSender.send(e);
		}
	}
	private static boolean first_connected = true;
}
