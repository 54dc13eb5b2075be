/*
 * Instruments the methods matched by hook_args_patterns so that each call passes its class, method
 * name, descriptor, receiver and arguments to TraceMain.capArgs before the body runs.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_args_patterns: TraceMain.capArgs(className, methodName, desc, this, args) at method entry.
 */
public class CapArgsASM extends PatternASM {

	public CapArgsASM() {
		super(Configure.getInstance().hook_args_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, final String className, int access, final String name,
			final String desc) {
		// Methods that AsmUtil.isSpecial reports are returned unchanged.
		if (AsmUtil.isSpecial(name))
			return mv;
		return new HookMV(access, name, desc, mv, false) {
			protected void onEntry() {
				push(className);
				push(name);
				push(desc);
				loadThisOrNull();
				loadArgArray();
				call(TRACEMAIN, "capArgs",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V");
			}
		};
	}
}
