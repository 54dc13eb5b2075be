package valvadex.lang;

import java.util.HashMap;
import java.util.Map;

/** Kinds of child work a task hook marks, and their names for the log. */
public class ChildTypes {
	public static final byte FUTURE = 1;
	public static final byte RUNNABLE = 2;
	public static final byte THREAD = 3;

	public static final Map<Byte, String> values = new HashMap<Byte, String>();
	static {
		values.put(FUTURE, "FUTURE");
		values.put(RUNNABLE, "RUNNABLE");
		values.put(THREAD, "THREAD");
	}
}
