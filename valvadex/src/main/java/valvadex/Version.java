package valvadex;

public class Version {

	// Kept in step with the project version in the poms.
	public static String getAgentFullVersion() {
		return "1.0.0";
	}
}
