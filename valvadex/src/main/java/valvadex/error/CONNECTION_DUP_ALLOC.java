package valvadex.error;

/** A connection handed to a second thread before it was closed. */
public class CONNECTION_DUP_ALLOC extends Throwable {
	public CONNECTION_DUP_ALLOC(String message) {
		super(message);
	}
}
