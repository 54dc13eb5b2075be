/*
 * Reads the active-thread count and queue size of a thread pool from the platform MBean server,
 * using an object-name pattern and attribute names from the config. The matching ObjectName is
 * looked up once and cached. A retry budget stops polling after repeated failures, and a config
 * observer clears the cache or resets the budget.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;

public class ThreadPoolTask implements ICounterTask {

	Configure conf = Configure.getInstance();
	String old_name = conf.jmx_threadpool_objectname;
	public ThreadPoolTask(){
		// On a config change, the cached ObjectName is cleared so it is queried again. A new name
		// also resets the retry budget to 5.
		ConfObserver.add(ThreadPoolTask.class.getName(), new Runnable() {
			public void run() {
				if (CompareUtil.equals(old_name, conf.jmx_threadpool_objectname)) {
					objectName = null;
				} else {
					objectName = null;
					ok = 5;
					old_name = conf.jmx_threadpool_objectname;
				}
			}
		});
	}
	/**
	 * Starts at 5 and drops by one for each failed lookup or read. Polling stops once it goes
	 * below 0, which is after 6 failures, and stays stopped until the configured name changes.
	 */
	private int ok = 5;

	public static MBeanServer mserver =null;

	ObjectName objectName = null;
	public void process(CounterPack1 p) {

		if(StringUtil.isEmpty(conf.jmx_threadpool_objectname) ){
			return;
		}
		if(ok<0){
			return;
		}

		if(mserver ==null){
			createMBeanSErver();
		}
		try {
			if (objectName == null) {// queryName
				Set<ObjectName> objSet = mserver.queryNames(null,new ObjectName(conf.jmx_threadpool_objectname));
				if (objSet.size() > 0) {
					// When several MBeans match, the first one from the returned set is used.
					objectName = objSet.iterator().next();
				}
				if (objectName == null) {
					ok--;
					return;
				}
			}
			Object active = mserver.getAttribute(objectName, conf.jmx_threadpool_atter_activecount);
			Object queue = mserver.getAttribute(objectName, conf.jmx_threadpool_atter_queuesize);
			p.threadpool_activeCount = CastUtil.cint(active);
			p.threadpool_queueSize = CastUtil.cint(queue);

		} catch (Exception e) {
			ok --;
			Logger.println("W333", 10, e);
		}
	}

	private static void createMBeanSErver(){
		mserver = ManagementFactory.getPlatformMBeanServer();
	}
}
