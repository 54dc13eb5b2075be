/*
 * Passes each value an instrumented method returns through the static getResultSet on the SQL
 * trace class that JdbcAsm chose. It then casts the result back to java.sql.ResultSet so the
 * method's declared return type still verifies.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class GetResultSet extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	public static final String END_METHOD = "getResultSet";
	public static final String END_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	public GetResultSet(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(IASM.API, access, desc, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers every return opcode. ATHROW lies outside that range, so
		// exits by exception are not wrapped.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
			mv.visitTypeInsn(CHECKCAST, "java/sql/ResultSet");
		}
		mv.visitInsn(opcode);
	}
}
