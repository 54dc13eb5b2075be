package valvadex.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

// A new format per call: the JDK formats are not thread-safe.
public class FormatUtil {
	public static String print(float f, String pattern) {
		return new DecimalFormat(pattern).format(f);
	}

	public static String print(Date d, String pattern) {
		return new SimpleDateFormat(pattern).format(d);
	}

	public static String prt2(float f) {
		return print(f, "0.00");
	}
}
