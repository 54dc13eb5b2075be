package valvadex.error;

/**
 * A result set that fetched more rows than profile_error_jdbc_fetch_max.
 */
public class TOO_MANY_RECORDS extends Throwable {
	public static final TOO_MANY_RECORDS instance = new TOO_MANY_RECORDS();

	private TOO_MANY_RECORDS() {
		super("too many records fetched");
	}
}
