package valvadex.util;

public class AnsiPrint {
	public static String green(String s) {
		if ("false".equals(System.getProperty("valvadex.ansi")))
			return s;
		return "\u001b[32m" + s + "\u001b[0m";
	}
}
