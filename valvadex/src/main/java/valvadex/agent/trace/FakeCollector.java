/*
 * Provides a do-nothing IProfileCollector: every add, push, pop and addTail is discarded, each
 * query returns one shared zero-length Step array, and hasStep and isReal report false so callers
 * can recognize it.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class FakeCollector implements IProfileCollector {
	public static FakeCollector instance = new FakeCollector();

	private static Step[] empty = new Step[0];

	@Override
	public Step[] getLastSteps(int n) {
		return empty;
	}

	@Override
	public Step[] getSteps() {
		return empty;
	}

	@Override
	public void add(Step step) {
	}

	@Override
	public void push(Step step) {
	}

	@Override
	public boolean hasStep() {
		return false;
	}

	@Override
	public void pop(Step step) {
	}

	@Override
	public Step[] getStep4Error() {
		return empty;
	}

	@Override
	public void addTail(Step step) {
	}

	@Override
	public boolean isReal() {
		return false;
	}

}
