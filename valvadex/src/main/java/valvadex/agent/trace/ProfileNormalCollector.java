/*
 * Records trace steps in arrival order with fixed limits instead of overwriting. Pushed and added
 * steps are kept only while fewer than profile_step_normal_count are stored. A push beyond that
 * marks the step dropped, and its pop may still store it if it ran long enough. addTail may fill
 * the whole buffer.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

public class ProfileNormalCollector implements IProfileCollector {
	private static Configure conf = Configure.getInstance();

	protected Step[] buffer = new Step[conf.profile_step_max_count];

	protected int NORMAL_LEN = conf.profile_step_normal_count;

	protected int HEAVY_LEN = conf.profile_step_heavy_count;

	protected int heavy_time = conf.profile_step_heavy_time;

	public int position = 0;

	public int parent_index = -1;

	public boolean hasStep() {
		return position > 0;
	}

	public synchronized void push(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			parent_index = position;
			buffer[position] = step;
			position++;
		} else {
			// A dropped push leaves parent_index alone, so its pop must not restore a parent
			// either.
			step.drop = true;
		}
	}

	public synchronized void add(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void addTail(Step step) {
		if (position < buffer.length) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void pop(Step step) {
		if (step.drop) {
			// e.g. normal 2, heavy 4, heavy_time 100: a third pushed step is dropped, and if its
			// pop finds elapsed 150 it is stored late at index 2.
			if (position < HEAVY_LEN) {
				if (step.getElapsed() >= heavy_time) {
					step.index = position;
					step.parent = parent_index;
					step.drop = false;
					buffer[position] = step;
					position++;
				}
			}
		} else {
			parent_index = step.parent;
		}
	}

	public synchronized Step[] getLastSteps(int n) {
		int cnt = position > n ? n : position;
		Step[] buff = new Step[cnt];
		int x = position - cnt;
		for (int i = 0; i < cnt; i++) {
			buff[i] = buffer[x + i];
		}
		return buff;

	}

	public synchronized Step[] getSteps() {
		if (position >= buffer.length)
			return buffer;

		Step[] buff = new Step[position];
		if (position > 0)
			System.arraycopy(buffer, 0, buff, 0, position);

		return buff;
	}

	public byte[] toBytes() {
		return Step.toBytes(getSteps());
	}

	public Step[] getStep4Error() {
		return getLastSteps(5);
	}

	public boolean isReal() {
		return true;
	}
}
