package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * hook_trace_helper_patterns: the matched methods become steps, or transactions of their own, by
 * TraceHelperExtCV.
 */
public class TraceHelperASM extends PatternASM {

	public TraceHelperASM() {
		super(Configure.getInstance().hook_trace_helper_patterns);
	}

	protected ClassVisitor newCV(ClassVisitor cv, HookingSet mset, String className) {
		return new TraceHelperExtCV(cv, mset, className);
	}
}
