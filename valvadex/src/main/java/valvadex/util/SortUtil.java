/*
 * Drains a StringEnumer into a list and returns its strings in natural order as an array; size
 * only presizes the list.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortUtil {
	public static String[] sort(StringEnumer en, int size) {
		List<String> list = new ArrayList<String>(size);
		while (en.hasMoreElements())
			list.add(en.nextString());
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
}
