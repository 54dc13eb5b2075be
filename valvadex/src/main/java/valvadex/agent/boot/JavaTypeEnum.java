/*
 * Numbers the server kinds that the boot code detects and maps each number to its field name and
 * back. It also gives each kind a two-letter short code.
 */
package valvadex.agent.boot;

import java.util.Map;

import valvadex.util.ClassUtil;

/**
 * values and names are built by reflection from the public final int fields. A new type needs only
 * a constant here. values supplies the valvadex.type string.
 */
public class JavaTypeEnum {
	public final static int JAVA=0;
	public final static int TOMCAT=1;
	public final static int JBOSS=2;
	public final static int RESIN=3;
	public final static int SPRINGBOOT=4;
	public final static int JETTY=5;
	public final static int APPLICATION=6;
	public final static int JEUS=7;
	public final static int WEBLOGIC=8;
	public final static int WEBSPHERE=9;
	public final static int UNDERTOW=10;
	public final static int PLAY=11;
	
	public static Map<Integer, String> values = ClassUtil.getPublicFinalValueMap(JavaTypeEnum.class, int.class);
	public static Map<String, Integer> names = ClassUtil.getPublicFinalNameMap(JavaTypeEnum.class, int.class);
	public static String getShortName(String name) {
		// Null or empty input gives NN, and names of up to two characters come back as they are.
		// Unknown names are cut to their first two characters, so GLASSFISH gives GL.
		if (name == null || name.length() == 0)
			return "NN";
		if (name.length() <= 2)
			return name;
		if (names.containsKey(name) == false) {
			return name.substring(0, 2);
		}
		int type = names.get(name);
		// JAVA is a known name with no case of its own, so it reaches default and gives JA. The
		// other known names map to fixed codes, such as TOMCAT to TC.
		switch (type) {
		case TOMCAT:
			return "TC";
		case JBOSS:
			return "JB";
		case RESIN:
			return "RS";
		case SPRINGBOOT:
			return "SB";
		case JETTY:
			return "JT";
		case APPLICATION:
			return "AP";
		case JEUS:
			return "JU";
		case WEBLOGIC:
			return "WL";
		case WEBSPHERE:
			return "WS";
		case UNDERTOW:
			return "UT";
		case PLAY:
			return "PL";
		default:
			return name.substring(0, 2);
		}
	}
}
