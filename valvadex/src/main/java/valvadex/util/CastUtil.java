package valvadex.util;

import java.util.Arrays;

public class CastUtil {
	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public static String cString(Object o) {
		if (o == null)
			return "";
		if (o.getClass().isArray()) {
			// deepToString handles primitive arrays too; strip the outer brackets it adds
			String s = Arrays.deepToString(new Object[] { o });
			return s.substring(1, s.length() - 1);
		}
		return o.toString();
	}
}
