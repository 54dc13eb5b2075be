package valvadex.util;

import java.util.Date;

public class DateUtil {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	public static long getFiveMinUnit(long time) {
		return time / 300000;
	}

	public static String timestamp(long time) {
		return FormatUtil.print(new Date(time), "yyyyMMdd HH:mm:ss.SSS");
	}

	public static String hhmmss(long time) {
		return FormatUtil.print(new Date(time), "HH:mm:ss");
	}
}
