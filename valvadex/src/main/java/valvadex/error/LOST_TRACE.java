package valvadex.error;

/** A transaction whose end was never traced. */
public class LOST_TRACE extends Throwable {
	public static final LOST_TRACE instance = new LOST_TRACE("transaction end not traced in time");

	private LOST_TRACE(String message) {
		super(message);
	}
}
