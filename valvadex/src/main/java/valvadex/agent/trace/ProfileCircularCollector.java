/*
 * Records trace steps into a fixed ring of profile_step_max_count slots that overwrites the oldest
 * once full. push makes a step the parent of later steps until pop restores that step's parent,
 * while add and addTail append siblings. this_index keeps numbering past wraps while loop counts
 * them.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

public class ProfileCircularCollector implements IProfileCollector {
	private static Configure conf = Configure.getInstance();

	protected final int BUFFER_LEN = conf.profile_step_max_count;

	protected final Step[] buffer = new Step[BUFFER_LEN];

	public int loop = 0;
	public int position = 0;
	public int this_index = 0;
	public int parent_index = -1;

	public boolean hasStep() {
		return position > 0;
	}

	public synchronized void push(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}

		step.index = this_index;
		step.parent = parent_index;
		parent_index = this_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void add(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void addTail(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void pop(Step step) {
		parent_index = step.parent;
	}

	public synchronized Step[] getLastSteps(int n) {

		if (loop == 0) {
			int cnt = position > n ? n : position;
			Step[] buff = new Step[cnt];
			int x = position - cnt;
			for (int i = 0; i < cnt; i++) {
				buff[i] = buffer[x + i];
			}
			return buff;
		}
		// Once wrapped, walks back from the newest slot, jumping from index 0 to the end, and
		// fills the result from its tail so steps stay oldest first.
		int x = position - 1;
		int y = n - 1;
		Step[] buff = new Step[n];
		while (y >= 0) {
			if (x < 0) {
				x = BUFFER_LEN - 1;
			}
			buff[y--] = buffer[x--];
		}
		return buff;
	}

	public synchronized Step[] getSteps() {
		if (loop == 0) {
			// A full unwrapped buffer is returned as the internal array, not a copy.
			if (position >= buffer.length)
				return buffer;

			Step[] buff = new Step[position];
			if (position > 0)
				System.arraycopy(buffer, 0, buff, 0, position);

			return buff;
		}

		if (position == 0) {
			return buffer;
		}

		// Unrolls the ring oldest first: with 4 slots and 6 steps, loop is 1 and position 2, so
		// slots 2,3 then 0,1 give steps 2,3,4,5.
		Step[] buff = new Step[BUFFER_LEN];
		System.arraycopy(buffer, position, buff, 0, BUFFER_LEN - position);
		System.arraycopy(buffer, 0, buff, BUFFER_LEN - position, position);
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
