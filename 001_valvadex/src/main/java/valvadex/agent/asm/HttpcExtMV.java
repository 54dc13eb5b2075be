package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps a method: stat = start(className, methodName, methodDesc, this or null, args[]) at entry,
 * end(stat, returnValue, null) before each return (primitives boxed, null for void) and
 * end(stat, null, thr) before rethrowing whatever the method throws.
 */
class HttpcExtMV extends LocalVariablesSorter implements Opcodes {
	/** The httpc, socket and file entries: TraceHttpcAsync with -Dvalvadex.play2. */
	static final String TRACE_HTTPC = (Configure.PLAY2_ENABLED ? TraceHttpcAsync.class : TraceHttpc.class).getName()
			.replace('.', '/');
	private static final String START_DESC = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
	/** Wrapper classes by Type sort (BOOLEAN 1 .. DOUBLE 8). */
	private static final String[] BOX = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
			"java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

	private final Type[] paramTypes;
	private final Type returnType;
	private final boolean isStatic;
	private final String className, methodName, methodDesc;
	private final String owner, startMethod, endMethod;
	private final Label start = new Label();
	private int statIdx;

	public HttpcExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String className,
			String methodName, String methodDesc) {
		this(access, desc, mv, paramTypes, isStatic, className, methodName, methodDesc, TRACE_HTTPC, "startHttpc", "endHttpc");
	}

	protected HttpcExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String className,
			String methodName, String methodDesc, String owner, String startMethod, String endMethod) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.returnType = Type.getReturnType(desc);
		this.isStatic = isStatic;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.owner = owner;
		this.startMethod = startMethod;
		this.endMethod = endMethod;
	}

	@Override
	public void visitCode() {
		mv.visitCode();
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
		if (isStatic)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitVarInsn(ALOAD, 0);
		mv.visitIntInsn(SIPUSH, paramTypes.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		int slot = isStatic ? 0 : 1;
		for (int i = 0; i < paramTypes.length; i++) {
			mv.visitInsn(DUP);
			mv.visitIntInsn(SIPUSH, i);
			mv.visitVarInsn(paramTypes[i].getOpcode(ILOAD), slot);
			box(paramTypes[i]);
			mv.visitInsn(AASTORE);
			slot += paramTypes[i].getSize();
		}
		mv.visitMethodInsn(INVOKESTATIC, owner, startMethod, START_DESC, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(start);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			if (opcode == RETURN) {
				mv.visitInsn(ACONST_NULL);
			} else {
				mv.visitInsn(returnType.getSize() == 2 ? DUP2 : DUP);
				box(returnType);
			}
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, owner, endMethod, END_DESC, false);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// the handler, last in the exception table, covers the whole original body
		Label handler = new Label();
		mv.visitLabel(handler);
		mv.visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitInsn(SWAP);
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(SWAP);
		mv.visitMethodInsn(INVOKESTATIC, owner, endMethod, END_DESC, false);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	private void box(Type t) {
		int sort = t.getSort();
		if (sort >= Type.BOOLEAN && sort <= Type.DOUBLE)
			mv.visitMethodInsn(INVOKESTATIC, BOX[sort], "valueOf", "(" + t.getDescriptor() + ")L" + BOX[sort] + ";", false);
	}
}
