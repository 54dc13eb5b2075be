/*
 * Rewrites matching instance methods of one class so each call reports its request to TracePlay2
 * at entry and passes its result back through it at exit. visitMethod filters the methods and
 * wraps each accepted one in an anonymous HookMV with catchAll set, so both the normal return and
 * the throw path reach TracePlay2 before control leaves.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TracePlay2;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * A Play action (play.mvc.Action's call(Http.Context) when mset is null, else the methods of
 * mset): stat = TracePlay2.start(request) at entry, the returned promise replaced by
 * TracePlay2.end(stat, promise), and TracePlay2.endThrow(stat, thr) when it throws.
 */
class HttpPlay2CV extends ClassVisitor implements Opcodes {
	private static final String TRACEPLAY2 = TracePlay2.class.getName().replace('.', '/');
	private static final Type STAT = Type.getType(TraceHttpc.Stat.class);
	private static final String CALL_DESC = "(Lplay/mvc/Http$Context;)Lplay/libs/F$Promise;";

	private String className;
	private HookingSet mset;

	public HttpPlay2CV(ClassVisitor cv, String className, HookingSet mset) {
		super(IASM.API, cv);
		this.className = className;
		this.mset = mset;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Static, abstract and native methods are skipped. With a null mset only call with exactly
		// CALL_DESC is taken, so an overload with another descriptor stays unchanged.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0
				|| (mset == null ? "call".equals(name) && CALL_DESC.equals(desc) : mset.isA(name, desc)) == false)
			return mv;
		Logger.info("I122", "play2 " + className + "." + name + desc);
		final Type rt = Type.getReturnType(desc);
		return new HookMV(access, name, desc, mv, true) {
			private int stat;

			@Override
			protected void onEntry() {
				// loadArg(0) is the first declared argument, not this; for call that is the
				// Http.Context.
				loadArg(0);
				call(TRACEPLAY2, "start", "(Ljava/lang/Object;)Ljava/lang/Object;");
				stat = newLocal(OBJECT);
				storeLocal(stat);
			}

			@Override
			protected void onExit(boolean thrown) {
				if (thrown) {
					// dup keeps the Throwable for the rethrow. After the swap the stack is
					// throwable, stat, throwable. The cast is needed because the stat local is
					// typed Object.
					dup();
					loadLocal(stat);
					checkCast(STAT);
					swap();
					call(TRACEPLAY2, "endThrow", "(" + STAT.getDescriptor() + "Ljava/lang/Throwable;)V");
				} else {
					// The returned promise is on top. Pushing stat and swapping gives stat,
					// promise for end, whose result replaces the original return value.
					// checkCast(rt) restores the declared return type for the verifier.
					loadLocal(stat);
					swap();
					call(TRACEPLAY2, "end", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
					checkCast(rt);
				}
			}
		};
	}
}
