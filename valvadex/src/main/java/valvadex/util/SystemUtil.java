/*
 * Flags describing the running JVM, computed once from system properties when the class loads.
 */
package valvadex.util;

public class SystemUtil {
	/**
	 * The empty default keeps every startsWith check false when the property is missing.
	 */
	private static final String SPEC = System.getProperty("java.specification.version", "");

	public static final boolean IS_JAVA_1_5 = SPEC.startsWith("1.5");
	// "9", "11", "17", ...: every version after 1.8 dropped the "1." prefix
	public static final boolean IS_JAVA_1_9 = SPEC.length() > 0 && !SPEC.startsWith("1.");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").contains("IBM")
			|| System.getProperty("java.vm.vendor", "").contains("IBM");
}
