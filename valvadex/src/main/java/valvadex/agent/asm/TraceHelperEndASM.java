/*
 * Each matched method other than constructors and initializers is wrapped with only an exit call,
 * TraceMain.helperEnd. The patterns are read once, when the object is built.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_trace_helper_end_patterns: TraceMain.helperEnd(thr) at every exit, thr null on return.
 */
public class TraceHelperEndASM extends PatternASM {

	public TraceHelperEndASM() {
		super(Configure.getInstance().hook_trace_helper_end_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, String className, int access, String name, String desc) {
		if (AsmUtil.isSpecial(name))
			return mv;
		// No start method, descriptor or arguments are given, so only the end call is requested.
		return new HookMV.Wrap(access, name, desc, mv, HookMV.TRACEMAIN, null, null, null, "helperEnd");
	}
}
