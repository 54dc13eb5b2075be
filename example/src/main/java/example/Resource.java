package example;

/**
 * Something to open and close, for hook_custom_open_patterns / hook_custom_close_patterns.
 */
public class Resource {
	public static Resource open() {
		return new Resource();
	}

	public void close() {
	}
}
