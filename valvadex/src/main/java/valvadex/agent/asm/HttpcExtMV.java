package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Wraps a hook_httpc_patterns method: stat = startHttpc(className, methodName, methodDesc, this or
 * null, args[]) at entry, endHttpc(stat, returnValue, thr) at every exit (HookMV.Call).
 */
class HttpcExtMV extends HookMV.Call {
	/** The httpc, socket and file entries: TraceHttpcAsync with -Dvalvadex.play2. */
	static final String TRACE_HTTPC = (Configure.PLAY2_ENABLED ? TraceHttpcAsync.class : TraceHttpc.class).getName()
			.replace('.', '/');

	public HttpcExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String className,
			String methodName, String methodDesc) {
		super(access, methodName, desc, mv, className, TRACE_HTTPC, "startHttpc", "endHttpc");
	}
}
