/*
 * Builds the agent's identity the first time getInstance is called and again on each reload. It
 * takes the first IPv4 address of an interface that is up and not loopback, packs that address
 * into IP, and takes the name either from valvadex.oname or by filling the naming pattern. It then
 * hashes the name into OID and publishes the name, OID and address as system properties.
 */
package valvadex.agent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.io.DataInputX;
import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * The agent's identity: its name (ONAME) and its hash (OID), the local IP and the pcode the
 * collector gave at login.
 */
public class SecurityMaster {

	private static SecurityMaster instance;

	/**
	 * The instance is created under the class lock and reloaded before it is returned, so callers
	 * never see an unset ONAME or OID.
	 */
	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
			instance.reload();
		}
		return instance;
	}

	public int OID;
	public String ONAME;
	public int IP;
	public long PCODE = Configure.PCODE;

	// Read before naming sets valvadex.oname itself: a name the user gave wins over the pattern.
	private final String givenName = System.getProperty("valvadex.oname");

	public synchronized void reload() {
		InetAddress addr = localAddress();
		byte[] ip = addr.getAddress();
		// Only a four-byte address is packed into IP; any other length leaves IP at 0.
		IP = ip.length == 4 ? DataInputX.toInt(ip, 0) : 0;
		ONAME = StringUtil.isNotEmpty(givenName) ? givenName : name(pattern(), ip);
		OID = HashUtil.hash(ONAME);
		System.setProperty("valvadex.oname", ONAME);
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.ip", addr.getHostAddress());
	}

	private static String pattern() {
		String p = System.getProperty("valvadex.name");
		if (StringUtil.isNotEmpty(p))
			return p;
		Configure conf = Configure.getInstance();
		// AgentBoot sets no pattern when auto naming is on.
		return conf.auto_oname_enabled ? conf.auto_oname_prefix + "-{ip2}-{ip3}-{pid}" : "{type}-{ip2}-{ip3}-{pid}";
	}

	static String name(String pattern, byte[] ip) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", JavaTypeEnum.getShortName(System.getProperty("valvadex.type")));
		m.put("ip2", Integer.toString(ip[ip.length - 2] & 0xff));
		m.put("ip3", Integer.toString(ip[ip.length - 1] & 0xff));
		m.put("pid", Integer.toString(SysJMX.getProcessPID()));
		m.put("port", System.getProperty("valvadex.port", "0"));
		m.put("cmd1", cmd1(System.getProperty("sun.java.command", "")));
		return new ParamText(pattern, "{", "}").getText(m);
	}

	/**
	 * "com.acme.Main args" gives "Main", "/opt/app/shop.jar args" gives "shop".
	 */
	private static String cmd1(String cmd) {
		String s = cmd.trim();
		int sp = s.indexOf(' ');
		// With no space, or a command that starts with one after trimming, the whole trimmed
		// string is kept; an empty command gives "".
		if (sp > 0)
			s = s.substring(0, sp);
		if (s.endsWith(".jar")) {
			s = s.substring(0, s.length() - 4);
			// A jar path with no separator gives the whole base name, because lastIndexOf returns
			// -1 and the +1 makes it 0.
			return s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
		}
		// A class name with no package also comes back whole, for the same reason.
		return s.substring(s.lastIndexOf('.') + 1);
	}

	private static InetAddress localAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() == false || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address)
						return a;
				}
			}
		} catch (Throwable t) {
		}
		// Used when no interface has an IPv4 address, or when listing the interfaces throws.
		return InetAddress.getLoopbackAddress();
	}
}
