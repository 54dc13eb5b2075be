package valvadex.lang;

public class ThreadStateEnum {
	/** The state's name, e.g. "RUNNABLE" or "WAITING". */
	public static String getState(Thread t) {
		return t.getState().name();
	}
}
