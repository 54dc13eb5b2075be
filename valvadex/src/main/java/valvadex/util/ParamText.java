package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with keys between start and end marks, e.g. "{type}-{ip2}-{pid}".
 */
public class ParamText {
	private final String start;
	private final String end;
	// texts.get(i) comes before keys.get(i); the last text follows the last key
	private final List<String> texts = new ArrayList<String>();
	private final List<String> keys = new ArrayList<String>();

	public ParamText(String text, String start, String end) {
		this.start = start;
		this.end = end;
		int pos = 0;
		while (true) {
			int x = text.indexOf(start, pos);
			int y = x < 0 ? -1 : text.indexOf(end, x + start.length());
			if (y < 0)
				break;
			texts.add(text.substring(pos, x));
			keys.add(text.substring(x + start.length(), y));
			pos = y + end.length();
		}
		texts.add(text.substring(pos));
	}

	public List<String> getKeyList() {
		return keys;
	}

	// unknown keys stay as they are
	public String getText(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String v = values.get(keys.get(i));
			sb.append(texts.get(i)).append(v == null ? start + keys.get(i) + end : v);
		}
		return sb.append(texts.get(keys.size())).toString();
	}
}
