/*
 * At each return of an instance method, passes the receiver and one String argument to
 * prepareInitAttach on the SQL trace class chosen by JdbcAsm.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsInitAttach extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String METHOD = "prepareInitAttach";
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)V";

	public PsInitAttach(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		// The -1 initializer on strArgIdx runs before this constructor body, so this value is the
		// one that stands. A negative index turns the rewrite off.
		strArgIdx = AsmUtil.getStringIdx(access, desc);
	}

	private int strArgIdx = -1;

	@Override
	public void visitInsn(int opcode) {
		if (strArgIdx >= 0 && opcode >= IRETURN && opcode <= RETURN) {
			// The void call consumes both pushed values. Any return value below them stays in
			// place for the return instruction.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, strArgIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
