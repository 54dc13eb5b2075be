package valvadex.error;

/** An outgoing HTTP call answered with an error status. */
public class HTTPC_ERROR extends Throwable {
	public static final HTTPC_ERROR instance = new HTTPC_ERROR("HttpClient error status");

	private HTTPC_ERROR(String message) {
		super(message);
	}
}
