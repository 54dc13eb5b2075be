package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * One part of the counter tick: fills its fields of the pack built for the interval.
 */
public interface ICounterTask {
	void process(CounterPack1 pack);
}
