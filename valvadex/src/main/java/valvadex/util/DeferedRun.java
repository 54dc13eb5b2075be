package valvadex.util;

/**
 * Caches the result of exec and runs it again only after interval ms.
 */
public class DeferedRun<V> {
	public interface Exec<V> {
		V call();
	}

	private final Exec<V> exec;
	private final int interval;
	private V value;
	private long last;

	public DeferedRun(Exec<V> exec, int interval, V value) {
		this.exec = exec;
		this.interval = interval;
		this.value = value;
	}

	public synchronized V call() {
		long now = System.currentTimeMillis();
		if (now - last >= interval) {
			last = now;
			value = exec.call();
		}
		return value;
	}
}
