/*
 * For each method that the hook set accepts and whose descriptor is exactly
 * (Ljava/lang/Throwable;)V, inserts a call to HttpcTraceHelper.failed with that argument before
 * the original body.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The WS request's completion handler: onThrowable(thr) first calls HttpcTraceHelper.failed(thr).
 */
class PlayWSRequestThrowableHandlerCV extends ClassVisitor implements Opcodes {
	/**
	 * Method instructions need the internal name, with slashes.
	 */
	private static final String HELPER = HttpcTraceHelper.class.getName().replace('.', '/');
	private final HookingSet mset;
	private final String className;

	public PlayWSRequestThrowableHandlerCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// mv is null when a later visitor drops the method, and then nothing can be added. The
		// exact descriptor check makes the single argument a Throwable, which the inserted ALOAD 1
		// reads.
		if (mv == null || mset.isA(name, desc) == false || "(Ljava/lang/Throwable;)V".equals(desc) == false)
			return mv;
		Logger.info("I142", "asm-ws-throwable " + className + "." + name + desc);
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitCode() {
				super.visitCode();
				// Calls on super go straight to the next visitor, ahead of the method's own
				// instructions.
				super.visitVarInsn(ALOAD, 1);
				super.visitMethodInsn(INVOKESTATIC, HELPER, "failed", "(Ljava/lang/Throwable;)V", false);
			}
		};
	}
}
