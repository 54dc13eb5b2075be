/*
 * Boots the agent in two stages that share state through system properties and the Configure
 * singleton. boot() runs once per JVM in the caller's thread: it applies the option JSON, sets
 * valvadex.home, reloads configuration, switches off transaction, SQL and HTTP-client tracing, and
 * registers the transformer. It then starts itself as a daemon thread. run() names the agent, sets
 * up the server session, restores the tracing switches and sends a boot pack of JVM and valvadex.*
 * properties. Properties written during naming are read back into that pack.
 */
package valvadex.agent.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.AddHocReqMapManager;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.DirectPatch;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.IASM;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.dyna.DynamicBootHook;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ParamText;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class AgentBoot extends Thread {

	/**
	 * These flags are read only in run(), where they add valvadex.boot.start and
	 * valvadex.boot.redefine to the boot pack.
	 */
	public static boolean can_redefine = true;
	public static boolean agent_main = false;
	public static boolean pre_main = false;

	/**
	 * The valvadex.boot.on property is JVM-wide, so any second call returns here. This includes a
	 * call through another class loader.
	 */
	public static final synchronized void boot(String option) {
		if (System.getProperty("valvadex.boot.on") != null)
			return;
		// This is set before any other step, so a boot that later returns on conf.shutdown, or
		// throws, still counts as done.
		System.setProperty("valvadex.boot.on", "true");
		AgentBoot instance = new AgentBoot();

		// A failed check skips configuration and transformer setup, but the thread below still
		// starts and runs.
		if (instance.checkJbossModules()) {

			if (option != null) {
				ConfigValueUtil.jsonToSystemProperties(option);
			}

			if (System.getProperty("valvadex.home") == null) {
				String home = JarUtil.getJarLocation(AgentBoot.class);
				System.setProperty("valvadex.home", home);
			}

			try {
				Configure conf = Configure.getInstance();

				conf.reload();
				// Returning here also skips starting the thread, so nothing in run() happens when
				// the agent is configured to shut down.
				if (conf.shutdown) {
					return;
				}
				// These switches stay false until the finally block in run() recomputes them, so
				// nothing of these kinds is traced while the agent is still starting.
				conf.transaction_enabled = false;
				conf.sql_enabled = false;
				conf.httpc_enabled = false;

				DirectPatch.prepare();

				JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance());
				AddHocReqMapManager.setActive();

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		instance.setDaemon(true);
		instance.setName(ThreadUtil.getName(instance));
		instance.start();
	}

	private AgentBoot() {
	}

	public void run() {
		System.setProperty("valvadex.enabled", "true");
		try {
			autoAgentNameOrPattern();
			Configure.TCP_SESSION_ALLOWED = true;
			SecurityMaster secu = SecurityMaster.getInstance();
			DirectPatch.log();
			if (Configure.getInstance()._enable_boot_file) {
				redefineFileClasses();
			}
			Logo.print();
			printDebug();

			// Shifting the pid into the upper 32 bits gives two processes that read the same
			// nanoTime different seeds.
			long seed = System.nanoTime() ^ (((long) SysJMX.getProcessPID()) << 32);
			KeyGen.setSeed(seed);

			TcpRequestMgr.getInstance();
			// 서버와의 통신 관리자 기동
			TcpSession.getInstance().waitForConnection();

			DataTextAgent.getIndatance().add((byte) 13, secu.OID, secu.ONAME);
		} finally {
			// This block runs even when naming or connecting throws, so the three switches are
			// always recomputed. Each one is true only when conf.enabled holds and its own key,
			// which defaults to true, is not false.
			Configure conf = Configure.getInstance();
			conf.transaction_enabled = conf.enabled && conf.getBoolean("transaction_enabled", true);

			conf.sql_enabled = conf.enabled && conf.getBoolean("sql_enabled", true);
			conf.httpc_enabled = conf.enabled && conf.getBoolean("httpc_enabled", true);
		}

		// The code from here on runs only when the try block completed. An exception there ends
		// the thread once the finally block has run.
		Logger.println("A157", 10, "Counter collector start");
		CounterExecutingManager.getInstance();
		if (agent_main) {
			// when attach mode
			if (checkJbossModules())
				new DynamicBootHook().run();
		}
		
		CpuProfile.getInstance();

		Properties sysProp = System.getProperties();
		ParamPack param = new ParamPack();
		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "file.encoding");

		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");
		copy(sysProp, param, "user.home");
		copy(sysProp, param, "user.dir");

		copy(sysProp, param, "catalina.base");
		copy(sysProp, param, "jboss.server.base.dir");
		copy(sysProp, param, "valvadex.jboss.version");
		copy(sysProp, param, "valvadex.undertow.version");

		copy(sysProp, param, "valvadex.jvm.cmd");
		copy(sysProp, param, "valvadex.error");
		copy(sysProp, param, "jboss.modules.system.pkgs");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		// Memory and stack options are split after four characters. For example, -Xmx512m becomes
		// key -Xmx with value 512m, and -Xss1m becomes -Xss with 1m.
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}
		// If both flags are set, agentmain wins because it is written second.
		if (pre_main) {
			param.put("valvadex.boot.start", "premain");
		}
		if (agent_main) {
			param.put("valvadex.boot.start", "agentmain");
		}
		if (can_redefine == false) {
			param.put("valvadex.boot.redefine", "false");
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", rmx.getStartTime());

		// These are copied after autoAgentNameOrPattern has run, so the pack carries whatever
		// type, name, port and pid it set.
		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.home");
		copy(sysProp, param, "valvadex.ip");
		copy(sysProp, param, "valvadex.port");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.name");
		param.put("valvadex.version", Version.getAgentFullVersion());
		copy(sysProp, param, "valvadex.type");

		DataPackSender.sendBoot(param);

		AgentInfo.info = param;

		Logger.println("A158", 10, param.toFormatString());

		if (Configure.getInstance()._enable_boot_scan) {
			// The scan starts at the later of five minutes after JVM start and ten seconds from
			// now. At 60 s uptime, time1 is now plus 240 s and wins. At 10 min uptime, time1 is in
			// the past, so now plus 10 s is used.
			long time1 = System.currentTimeMillis() - rmx.getUptime() + 5 * 60 * 1000L;
			long time2 = System.currentTimeMillis() + 10 * 1000L;
			ServiceURLPatternDetector.start(Math.max(time1, time2));
		}

		threadHook();

	}

	/**
	 * Prints a green line for the ASM4 API. Then, unless Configure.MODE_BSM is set, it prints one
	 * line for each _enable_ switch that is off.
	 */
	private void printDebug() {
		if (IASM.API == Opcodes.ASM4)
			System.out.println(AnsiPrint.green("\tASM4 API"));
		Configure conf = Configure.getInstance();
		if (Configure.MODE_BSM) {
			return;
		}
		if (conf._enable_asm_http == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_http = false"));
		}

		if (conf._enable_asm_nonhttp == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_nonhttp = false"));
		}

		if (conf._enable_asm_jdbc == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_jdbc = false"));
		}
		if (conf._enable_asm_method == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_method = false"));
		}
		if (conf._enable_asm_etc == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_etc = false"));
		}
		if (conf._enable_asm_async == false) {
			System.out.println(AnsiPrint.green("\t_enable_asm_async = false"));
		}

		if (conf._enable_emb_httpc == false) {
			System.out.println(AnsiPrint.green("\t_enable_emb_httpc = false"));
		}
		if (conf._enable_emb_tools == false) {
			System.out.println(AnsiPrint.green("\t_enable_emb_tools = false"));
		}
		if (conf._enable_emb_sigar == false) {
			System.out.println(AnsiPrint.green("\t_enable_emb_sigar = false"));
		}

		if (conf._enable_boot_scan == false) {
			System.out.println(AnsiPrint.green("\t_enable_boot_scan = false"));
		}
		if (conf._enable_boot_file == false) {
			System.out.println(AnsiPrint.green("\t_enable_boot_file = false"));
		}
	}

	private void autoAgentNameOrPattern() {

		String oname = System.getProperty("valvadex.oname");

		// Naming below runs only when valvadex.oname is empty and auto_oname_enabled is off. With
		// auto naming on, a given oname is blanked.
		if (StringUtil.isNotEmpty(oname)) {
			if (Configure.getInstance().auto_oname_enabled) {
				System.setProperty("valvadex.oname", "");
			}
			return;
		} else if (Configure.getInstance().auto_oname_enabled) {
			return;
		}

		if (StringUtil.isNotEmpty(Configure.getInstance().object_name)) {
			System.setProperty("valvadex.name", Configure.getInstance().object_name);
		}

		int type = JavaTypeEnum.JAVA;
		if (Configure.PLAY2_ENABLED) {
			type = JavaTypeEnum.PLAY;
		}

		if (Configure.getInstance()._enable_boot_scan) {
			// Probes every 9 s until ProcessTypeDetector reports a type other than JAVA or uptime
			// reaches 30 s. The uptime check follows each sleep, so a boot at 5 s uptime probes at
			// about 14, 23 and 32 s and then stops.
			while (type == JavaTypeEnum.JAVA) {
				ThreadUtil.sleep(9000);
				type = ProcessTypeDetector.findType();
				if (SysJMX.getUptime() >= 30 * 1000) {
					break;
				}
			}
		}
		System.setProperty("valvadex.type", JavaTypeEnum.values.get(type));

		// These types never search for a port. The other types search only when boot scan is on
		// and isRequiredSearchingServicePort allows it.
		switch (type) {
		case JavaTypeEnum.JETTY:
		case JavaTypeEnum.JEUS:
		case JavaTypeEnum.WEBSPHERE:
		case JavaTypeEnum.UNDERTOW:
		case JavaTypeEnum.PLAY:
			break;
		default:
			if (Configure.getInstance()._enable_boot_scan && isRequiredSearchingServicePort()) {
				searchPort(type);
			}
			break;
		}

		// Without boot scan the pid pattern always replaces valvadex.name, including a name set from
		// object_name above.
		if (!Configure.getInstance()._enable_boot_scan) {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
		} else if (System.getProperty("valvadex.name") == null) {

			switch (type) {
			case JavaTypeEnum.JEUS:
				jeusNamePattern();
				break;
			default:
				// A valvadex.port of 0, which searchPort can leave behind, falls back to the pid
				// pattern.
				if (CastUtil.cint(System.getProperty("valvadex.port", "0")) > 0) {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");
				} else {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
				}
				break;
			}
		}
		// This line is reached only past both early returns above. So when an oname is given or
		// auto naming is on, neither valvadex.type nor valvadex.pid is set here.
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
	}

	/**
	 * Hands the bytecode of FileInputStream and FileOutputStream to AsyncRunner and stops scanning
	 * once both are queued. A class whose bytecode comes back null is not counted.
	 */
	private void redefineFileClasses() {
		int done = 0;
		for (Class c : JavaAgent.instrumentation.getAllLoadedClasses()) {
			if (c.getName().equals("java.io.FileInputStream") || c.getName().equals("java.io.FileOutputStream")) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					AsyncRunner.getInstance().add(null, c.getName().replace('.', '/'), body);
					done++;
					if (done == 2) {
						break;
					}
				}
			}
		}

	}

	/**
	 * A search is needed only when valvadex.port is unset or 0 and valvadex.name is absent or contains
	 * {port}.
	 */
	public boolean isRequiredSearchingServicePort() {
		if (CastUtil.cint(System.getProperty("valvadex.port", "0")) != 0)
			return false;

		String name = System.getProperty("valvadex.name");
		if (name == null)
			return true;

		// ParamText collects the {key} names. A name of {type}-{ip2}-{port} yields type, ip2 and
		// port, so a search is needed.
		ParamText p = new ParamText(name, "{", "}");
		List<String> keyList = p.getKeyList();
		for (int i = 0; i < keyList.size(); i++) {
			if ("port".equals(keyList.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Names JEUS processes. A ServerBootstrapper command line uses the value ShellArg returns for
	 * -server, for example {type}-{ip2}-{ip3}-adminServer, or the pid when none is given. Any
	 * other command uses {cmd1}.
	 */
	public void jeusNamePattern() {
		String cmd = System.getProperty("sun.java.command", "");

		if (cmd.indexOf("jeus.server.ServerBootstrapper") >= 0) {
			ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
			String server = arg.get("-server");
			if (server != null) {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-" + server);
				return;
			}

			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
			return;
		}

		System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{cmd1}");
	}

	public void searchPort(int type) {
		// Runs up to three searches with a 10 s sleep after each miss. Three misses therefore cost
		// about 30 s, including the sleep after the last try.
		int port = 0;
		for (int i = 0; i < 3 && port == 0; i++) {
			port = ServicePortFinder.search(type);

			if (port == 0) {
				ThreadUtil.sleep(10000);
			}
		}
		// A 0 left after three misses is still stored; only a negative result leaves valvadex.port
		// unset.
		if (port >= 0) {
			System.setProperty("valvadex.port", Integer.toString(port));
		}
	}

	/**
	 * False only when jboss.modules.system.pkgs is set and lacks "valvadex". valvadex.error is then
	 * set and later copied into the boot pack.
	 */
	private boolean checkJbossModules() {
		String s = System.getProperty("jboss.modules.system.pkgs");
		if (s != null) {
			if (s.indexOf("valvadex") < 0) {
				System.setProperty("valvadex.error", "please check -Djboss.modules.system.pkgs in JBOSS");
				Logger.println("A159", 10, "can't find 'valvadex' in -Djboss.modules.system.pkgs");
				return false;
			}
		}
		return true;
	}

	private static void copy(Properties sysp, ParamPack map, String key) {
		// An absent key adds no entry, rather than an empty or null value.
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}

	/**
	 * Redefines java.lang.Thread with bytecode from ClassUtil when trace_thread_start_enabled is
	 * on. A null body or any thrown error leaves Thread unchanged, and boot simply continues.
	 */
	private static void threadHook() {
		if (Configure.getInstance().trace_thread_start_enabled) {
			try {
				Logger.info("I113", "Thread Trace Enabled");
				Class c = Thread.class;
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
				}
			} catch (Throwable e) {

			}
		}
	}
}
