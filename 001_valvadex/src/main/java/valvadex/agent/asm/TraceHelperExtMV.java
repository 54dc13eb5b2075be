package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/** Wraps a hook_trace_helper_patterns method with TraceMain.startTraceHelper/endTraceHelper. */
class TraceHelperExtMV extends HttpcExtMV {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');

	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String className, String methodName, String methodDesc) {
		super(access, desc, mv, paramTypes, isStatic, className, methodName, methodDesc, TRACEMAIN, "startTraceHelper",
				"endTraceHelper");
	}
}
