/*
 * Runs one daemon thread that gathers active and idle connection counts from each enabled pool
 * reader into fresh maps, then publishes them in db_num_active and db_num_idle. It collects every
 * ds_update_interval milliseconds, but never more often than every five seconds. getInstance
 * creates and starts the thread on its first call. When _ds_enabled is off both fields are set to
 * null, so their readers must handle null.
 */
package valvadex.agent.counter.task.ds;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.IntIntMap;
import valvadex.util.ThreadUtil;

public class DBConCountCollector extends Thread {

    private static DBConCountCollector instance = null;

    /**
     * Synchronized so that concurrent first calls start only one collector thread.
     */
    public static final synchronized DBConCountCollector getInstance() {
        if (instance == null) {
            instance = new DBConCountCollector();
            instance.setName("Valvadex-DBC");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public IntIntMap db_num_active = new IntIntMap(7, 1.0f);
    public IntIntMap db_num_idle = new IntIntMap(7, 1.0f);

    public void run() {
        while (true) {
            long tm = Configure.getInstance().ds_update_interval;
            // The thread sleeps before each collection, including the first; an interval below
            // 5000 ms, such as 1000, is raised to 5000.
            ThreadUtil.sleep(Math.max(tm, 5000));
            try {
                // Any Throwable from a cycle is logged and the loop goes on, so one failing cycle
                // does not end the thread.
                process();
            } catch (Throwable t) {
                Logger.println("Valvadex-DBC", 10, t);
            }
        }
    }

    Configure conf = Configure.getInstance();

    private void process() {
        if (!conf._ds_enabled) {
            this.db_num_active = null;
            this.db_num_idle = null;
            return;
        }
        // Counts are built in new maps and assigned to the fields only at the end, so readers
        // never see a partly filled map from the current cycle.
        IntIntMap num_act = new IntIntMap(7, 1.0f);
        IntIntMap num_idle = new IntIntMap(7, 1.0f);

        if (conf.dbcp_pool_enabled) {
            ApacheDbcp1.process(num_act, num_idle);
        }
        if (conf.tomcat_pool_enabled) {
            TomcatPoolJava8.process(num_act, num_idle);
        }
        if (conf.weblogic_pool_enabled) {
            WebLogicPool10.process(num_act, num_idle);
        }
        if (conf.tomcat_ds_enabled) {
            Tomcat.process(num_act, num_idle);
        }
        if (conf.weblogic_ds_enabled) {
            WebLogicDS10.process(num_act, num_idle);
        }
        if (conf.hikari_pool_enabled) {
            HikariPool240.process(num_act, num_idle);
        }
        if (conf.jeus_pool_enabled) {
            Jeus6or7.process(num_act, num_idle);
        }
        if (conf.jboss_pool_enabled) {
            JBoss63.process(num_act, num_idle);
        }
        /**
         * user defined;
         */
        UserDefinedDbPool.process(num_act, num_idle);

        this.db_num_active = num_act;
        this.db_num_idle = num_idle;
    }

}
