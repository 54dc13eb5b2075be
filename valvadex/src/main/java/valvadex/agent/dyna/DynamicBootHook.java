package valvadex.agent.dyna;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.util.ClassUtil;

/**
 * Attach mode: the classes the hooks want were loaded before the agent, so they are redefined with
 * their original bytes and AgentTransformer applies the hooks on the way.
 */
public class DynamicBootHook {

	public void run() {
		ReservedSet reserved = new ReservedSet();
		List<IASM> asms = AgentTransformer.getInstance().asms;
		for (int i = 0; i < asms.size(); i++) {
			asms.get(i).reserved(reserved);
		}
		Instrumentation inst = JavaAgent.instrumentation;
		int count = 0;
		for (Class<?> c : inst.getAllLoadedClasses()) {
			if (!reserved.contains(c.getName().replace('.', '/')) || !inst.isModifiableClass(c))
				continue;
			try {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					inst.redefineClasses(new ClassDefinition(c, body));
					count++;
				}
			} catch (Throwable t) {
				Logger.println("A910", 0, "dynamic hook " + c.getName(), t);
			}
		}
		Logger.info("A911", "dynamic hook: " + count + " classes redefined");
	}
}
