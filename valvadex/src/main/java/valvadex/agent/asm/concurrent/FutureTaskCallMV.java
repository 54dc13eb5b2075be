/*
 * Rewrites a method so that, before its original body runs, it reads the trace context stored in
 * the receiver's TraceFutureTask.CTX_FIELD field and passes it to TraceFutureTask.attach. The
 * field is read on the class named by owner, and the constructor logs the child type and
 * descriptor being patched.
 */
package valvadex.agent.asm.concurrent;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class FutureTaskCallMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');
	private static final String START_METHOD = "attach";
	private static final String CTX_DESC = "L" + TraceContext.class.getName().replace('.', '/') + ";";
	private static final String START_SIGNATURE = "(" + CTX_DESC + ")V";

	private String owner;

	public FutureTaskCallMV(int access, String name, String desc, MethodVisitor mv, String owner, byte xtype) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		Logger.info("I104", ChildTypes.values.get(xtype) + ": " + owner + "." + desc);
	}

	@Override
	public void visitCode() {
		// Loads this, reads the context field declared on owner and calls the static
		// attach(TraceContext). Because attach returns void, the stack is empty again before the
		// original code starts.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, TraceFutureTask.CTX_FIELD, CTX_DESC);
		mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

}
