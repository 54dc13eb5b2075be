/*
 * Makes each constructor of a pool class pass the configured key and the new object to
 * ConPool.regist just before it returns.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.ConPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Every constructor of a pool class ends with ConPool.regist(key, this), so the ds readers find the
 * pool.
 */
public class ConnectionPoolCV extends ClassVisitor implements Opcodes {
	private static final String CONPOOL = ConPool.class.getName().replace('.', '/');
	private final String key;

	public ConnectionPoolCV(ClassVisitor cv, String key) {
		super(IASM.API, cv);
		this.key = key;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the next visitor dropped the method, so there is nothing to wrap.
		if (mv == null || "<init>".equals(name) == false)
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitInsn(int opcode) {
				// RETURN is the void return that constructors end with; each one gets the call
				// inserted before it.
				if (opcode == RETURN) {
					// The key and this are pushed and then consumed by the static call, so the
					// stack is the same as before when RETURN runs.
					mv.visitLdcInsn(key);
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, CONPOOL, "regist", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
