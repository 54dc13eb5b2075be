/*
 * Step recorder contract: push and pop nest steps, add and addTail append, getters read them back.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public interface IProfileCollector {

	Step[] getLastSteps(int n);

	Step[] getSteps();

	void add(Step step);

	void push(Step step);

	boolean hasStep();

	void pop(Step step);

	Step[] getStep4Error();

	void addTail(Step step);

	boolean isReal();


}
