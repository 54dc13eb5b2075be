package valvadex.error;

/** An outgoing HTTP call slower than profile_error_httpc_time_max. */
public class SLOW_HTTPC extends Throwable {
	public static final SLOW_HTTPC instance = new SLOW_HTTPC("slow HttpClient call");

	private SLOW_HTTPC(String message) {
		super(message);
	}
}
