package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Socket.connect(SocketAddress, int), which every connect goes through: stat =
 * startSocket(this, address, timeout) at entry, endSocket(stat, null) at the return and
 * endSocket(stat, thr) before rethrowing.
 */
public class SocketASM implements IASM, Opcodes {
	private static final String TARGET = "java/net/Socket";
	private static final String CONNECT_DESC = "(Ljava/net/SocketAddress;I)V";
	private static final String START_DESC = "(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;";
	private static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private Configure conf = Configure.getInstance();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(Collections.singleton(TARGET));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (conf._hook_socket_enabled == false || TARGET.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv != null && "connect".equals(name) && CONNECT_DESC.equals(desc)) {
					Logger.info("I140", "asm-socket " + TARGET + "." + name + desc);
					return new ConnectMV(access, desc, mv);
				}
				return mv;
			}
		};
	}

	static class ConnectMV extends LocalVariablesSorter implements Opcodes {
		private final Label start = new Label();
		private int statIdx;

		ConnectMV(int access, String desc, MethodVisitor mv) {
			super(API, access, desc, mv);
		}

		@Override
		public void visitCode() {
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ILOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, HttpcExtMV.TRACE_HTTPC, "startSocket", START_DESC, false);
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(start);
		}

		@Override
		public void visitInsn(int opcode) {
			if (opcode == RETURN) {
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitInsn(ACONST_NULL);
				mv.visitMethodInsn(INVOKESTATIC, HttpcExtMV.TRACE_HTTPC, "endSocket", END_DESC, false);
			}
			mv.visitInsn(opcode);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			Label handler = new Label();
			mv.visitLabel(handler);
			mv.visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitMethodInsn(INVOKESTATIC, HttpcExtMV.TRACE_HTTPC, "endSocket", END_DESC, false);
			mv.visitInsn(ATHROW);
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
