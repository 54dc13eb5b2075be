package valvadex.util;

public class ShellArg {
	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args;
	}

	// the token after the flag, or null
	public String get(String flag) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(flag))
				return args[i + 1];
		}
		return null;
	}
}
