package valvadex.error;

/** A connection that was never closed (leak). */
public class CONNECTION_NOT_CLOSE extends Throwable {
	public static final CONNECTION_NOT_CLOSE instance = new CONNECTION_NOT_CLOSE("connection leak detected");

	public CONNECTION_NOT_CLOSE(String message) {
		super(message);
	}
}
