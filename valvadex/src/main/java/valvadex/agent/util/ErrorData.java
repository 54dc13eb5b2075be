package valvadex.agent.util;

import valvadex.lang.step.Step;

/**
 * An error found on an application thread and reported later by AsyncRunner.
 */
public class ErrorData {
	final Throwable error;
	final int dbc;
	final int service;
	final Step[] steps;
	final boolean fullstack;

	public ErrorData(Throwable error, int dbc, int service, Step[] steps, boolean fullstack) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.steps = steps;
		this.fullstack = fullstack;
	}
}
