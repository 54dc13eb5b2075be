/*
 * At entry to each matched method other than constructors and initializers, passes its class and
 * method text to TraceMain.helperStart. The patterns are read when the object is built.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_trace_helper_start_patterns: TraceMain.helperStart(classMethod) at method entry.
 */
public class TraceHelperStartASM extends PatternASM {

	public TraceHelperStartASM() {
		super(Configure.getInstance().hook_trace_helper_start_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, String className, int access, String name, String desc) {
		if (AsmUtil.isSpecial(name))
			return mv;
		// Built once at transformation time and pushed as a constant, so every call of the method
		// passes the same string.
		final String cm = HookCV.classMethod(className, name, desc);
		return new HookMV(access, name, desc, mv, false) {
			protected void onEntry() {
				// The pushed string is the only argument of helperStart(String).
				push(cm);
				call(TRACEMAIN, "helperStart", "(Ljava/lang/String;)V");
			}
		};
	}
}
