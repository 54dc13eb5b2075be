/*
 * Wraps each method that hook() is given so that, right after visitCode, code is added that
 * reports the method's Throwable arguments to TraceMain.handledException. The static handled()
 * only emits instructions and keeps no state, so SpringExceptionHandlerASM reuses it for its own
 * handlers.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Play's error handler (DefaultApplication.handleError): its Throwable argument goes to
 * TraceMain.handledException at entry.
 */
class Play2ExceptionHandlerCV extends HookCV {

	public Play2ExceptionHandlerCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	@Override
	protected MethodVisitor hook(MethodVisitor mv, final int access, String name, final String desc) {
		// Logged once per transformed method, at transformation time.
		Logger.info("I123", "exception handler " + className + "." + name + desc);
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitCode() {
				super.visitCode();
				// Inserting after super.visitCode puts the added instructions before the method's
				// first original instruction, so they run at entry.
				handled(mv, access, desc);
			}
		};
	}

	/** Each object argument that is a Throwable at run time: TraceMain.handledException(arg). */
	static void handled(MethodVisitor mv, int access, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		// Slot 0 holds this for an instance method, so arguments start at 1, and each argument
		// advances by its size: for an instance method with (JLjava/lang/Throwable;)V the long
		// takes slots 1 and 2 and the Throwable is read from slot 3.
		for (int i = 0, slot = (access & ACC_STATIC) != 0 ? 0 : 1; i < args.length; slot += args[i++].getSize()) {
			// Only class types are tested; primitives and arrays are skipped.
			if (args[i].getSort() != Type.OBJECT)
				continue;
			Label skip = new Label();
			mv.visitVarInsn(ALOAD, slot);
			mv.visitTypeInsn(INSTANCEOF, "java/lang/Throwable");
			// INSTANCEOF gives 0 for null as well as for a non-Throwable, so the call is skipped
			// for both.
			mv.visitJumpInsn(IFEQ, skip);
			mv.visitVarInsn(ALOAD, slot);
			// The declared type may be Object, so the cast makes the value fit the call's
			// Throwable parameter.
			mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
			mv.visitMethodInsn(INVOKESTATIC, HookMV.TRACEMAIN, "handledException", "(Ljava/lang/Throwable;)V", false);
			mv.visitLabel(skip);
		}
	}
}
