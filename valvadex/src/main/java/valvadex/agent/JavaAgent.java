package valvadex.agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import valvadex.agent.boot.AgentBoot;

public class JavaAgent {

	public static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation inst) {
		AgentBoot.pre_main = true;
		start(options, inst);
	}

	public static void agentmain(String options, Instrumentation inst) {
		AgentBoot.agent_main = true;
		start(options, inst);
	}

	private static void start(String options, Instrumentation inst) {
		instrumentation = inst;
		AgentBoot.can_redefine = inst.isRedefineClassesSupported();
		readAgentModule(inst);
		AgentBoot.boot(options);
	}

	/**
	 * On Java 9+ java.base must read the module of the agent's classes (the boot loader's unnamed
	 * module), or the calls that hooked JDK classes make into the agent fail. Done by reflection,
	 * as the code is compiled for Java 8.
	 */
	private static void readAgentModule(Instrumentation inst) {
		Method getModule;
		try {
			getModule = Class.class.getMethod("getModule");
		} catch (NoSuchMethodException e) {
			return; // Java 8
		}
		try {
			Object base = getModule.invoke(Object.class);
			Object agent = getModule.invoke(JavaAgent.class);
			Method m = Instrumentation.class.getMethod("redefineModule", Class.forName("java.lang.Module"), Set.class,
					Map.class, Map.class, Set.class, Map.class);
			m.invoke(inst, base, Collections.singleton(agent), Collections.emptyMap(), Collections.emptyMap(),
					Collections.emptySet(), Collections.emptyMap());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
