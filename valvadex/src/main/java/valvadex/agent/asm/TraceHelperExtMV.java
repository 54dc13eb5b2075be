/*
 * A HookMV.Call that gets methodName, desc and className and names TraceMain's startTraceHelper
 * and endTraceHelper as its two calls.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/** Wraps a hook_trace_helper_patterns method with TraceMain.startTraceHelper/endTraceHelper. */
class TraceHelperExtMV extends HookMV.Call {
	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String className, String methodName, String methodDesc) {
		super(access, methodName, desc, mv, className, TRACEMAIN, "startTraceHelper", "endTraceHelper");
	}
}
