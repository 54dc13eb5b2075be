/*
 * Copies the idle and active DB connection counts kept by DBConCountCollector into the pack;
 * nothing is set when _ds_enabled is false.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.ds.DBConCountCollector;
import valvadex.lang.pack.CounterPack1;

public class DBConCount implements ICounterTask {
	Configure conf = Configure.getInstance();
	DBConCountCollector counter = DBConCountCollector.getInstance();

	public void process(final CounterPack1 p) {
		if (conf._ds_enabled == false) {
			return;
		}
		p.db_num_idle = counter.db_num_idle;
		p.db_num_active = counter.db_num_active;
	}
}
