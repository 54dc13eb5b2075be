package valvadex.agent.util;

import valvadex.agent.stat.StatError;
import valvadex.lang.step.Step;

/**
 * Held by a connection wrapper. When the wrapper is garbage collected without close(), the
 * finalizer counts the leak as an sql error. With the full-stack option the error was built when
 * the connection was opened, so its stack shows where; the open time is not reported.
 */
public class LeakableObject {
	private final Throwable error;
	private final int dbc;
	private final int service;
	private final Step[] steps;
	private volatile boolean closed;

	public LeakableObject(Throwable error, int dbc, int service, long time, Step[] steps, boolean fullstack) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.steps = steps;
	}

	public void close() {
		closed = true;
	}

	protected void finalize() throws Throwable {
		if (closed)
			return;
		// A fixed message keeps one error id per error class.
		StatError.getInstance().addError(error, "Connection not closed", service, steps, (byte) 2, dbc);
	}
}
