package valvadex.error;

/**
 * A statement slower than profile_error_sql_time_max.
 */
public class SLOW_SQL extends Throwable {
	public static final SLOW_SQL instance = new SLOW_SQL();

	private SLOW_SQL() {
		super("slow sql");
	}
}
