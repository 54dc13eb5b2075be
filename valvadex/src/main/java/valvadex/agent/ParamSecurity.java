package valvadex.agent;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;

/**
 * Renames the agent when valvadex_name_reset or auto_oname_reset (key auto_oname_ver) changes.
 */
public class ParamSecurity {

	private static Configure conf = Configure.getInstance();
	private static int nameReset = conf.valvadex_name_reset;
	private static int onameReset = conf.auto_oname_reset;

	public static void reload() {
		if (nameReset == conf.valvadex_name_reset && onameReset == conf.auto_oname_reset)
			return;
		nameReset = conf.valvadex_name_reset;
		onameReset = conf.auto_oname_reset;
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.reload();
		Logger.info("S101", "agent name " + secu.ONAME);
		DataTextAgent.getIndatance().add((byte) 13, secu.OID, secu.ONAME);
		// The session logs in again under the new name.
		TcpSession.getInstance().close();
	}
}
