package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.PsInitAttach;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Rewrites a JDBC driver class for the JDBC hooks: statement executes, prepared-statement
 * parameters, result set rows and connection opens call the entries of JdbcAsm.TRACE_SQL.
 */
public class JDBCTraceCV extends ClassVisitor implements Opcodes {
	static final int STMT = 0, PSTMT = 1, CSTMT = 2, RS = 3, OPEN = 4;

	private final int mode;
	private boolean addField;
	private HookingSet open;
	private boolean con;
	private String owner;

	/**
	 * addField: add the prepared statement's JdbcAsm.PSTMT_PARAM_FIELD (not on a redefinition,
	 * which cannot add fields).
	 */
	JDBCTraceCV(ClassVisitor cv, int mode, boolean addField) {
		super(IASM.API, cv);
		this.mode = mode;
		this.addField = addField;
	}

	/**
	 * Connection opens: the methods of open returning a java.sql.Connection, and with con every
	 * constructor.
	 */
	JDBCTraceCV(ClassVisitor cv, HookingSet open, boolean con) {
		this(cv, OPEN, false);
		this.open = open;
		this.con = con;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		owner = name;
		Logger.info("I120", "asm-jdbc " + name);
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		// A class hooked twice keeps one field.
		if (name.equals(JdbcAsm.PSTMT_PARAM_FIELD))
			addField = false;
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// An open method may be static (a helper's getConnection()); the other hooks need this.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0 || (access & ACC_STATIC) != 0 && mode != OPEN)
			return mv;
		boolean init = "<init>".equals(name);
		if (mode == OPEN) {
			if (init ? con : open != null && open.isA(name, desc) && desc.endsWith(")Ljava/sql/Connection;"))
				return new Hook(Hook.OPEN, 0, owner, access, name, desc, mv);
			return mv;
		}
		if (mode == RS) {
			if ("next".equals(name) && "()Z".equals(desc))
				return new Hook(Hook.NEXT, 0, owner, access, name, desc, mv);
			if ("close".equals(name) && "()V".equals(desc))
				return new Hook(Hook.CLOSE, 0, owner, access, name, desc, mv);
			return mv;
		}
		if (init)
			return mode == STMT ? mv : new PsInitAttach(access, desc, mv, owner);
		if ((access & ACC_PUBLIC) == 0)
			return mv;
		// A Statement executes the SQL it is given, a prepared one the SQL it was made with.
		boolean exec = isExec(name) && desc.startsWith(mode == STMT ? "(Ljava/lang/String;" : "()");
		if (exec)
			mv = new Hook(Hook.EXEC, mode, owner, access, name, desc, mv);
		// getResultSet runs before the end entry, while the step is still the context's sql.
		if ((exec || "getResultSet".equals(name)) && desc.endsWith(")Ljava/sql/ResultSet;"))
			return new GetResultSet(access, desc, mv, owner, name);
		if (mode != STMT && name.startsWith("set") && desc.startsWith("(I") && Type.getArgumentTypes(desc).length >= 2)
			return new Hook(Hook.SET, 0, owner, access, name, desc, mv);
		return mv;
	}

	private static boolean isExec(String name) {
		return name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate")
				|| name.equals("executeLargeUpdate") || name.equals("executeBatch");
	}

	@Override
	public void visitEnd() {
		if (addField && mode == PSTMT) {
			FieldVisitor fv = super.visitField(ACC_PUBLIC | ACC_TRANSIENT, JdbcAsm.PSTMT_PARAM_FIELD, "Ljava/lang/Object;", null, null);
			if (fv != null)
				fv.visitEnd();
		}
		super.visitEnd();
	}

	/**
	 * One hooked method. EXEC and OPEN run the original code inside a catch-all handler that calls
	 * the end entry with the Throwable and rethrows it.
	 */
	static class Hook extends AdviceAdapter {
		static final int EXEC = 0, SET = 1, NEXT = 2, CLOSE = 3, OPEN = 4;
		private static final String TRACE = JdbcAsm.TRACE_SQL;
		private static final String END = "(ILjava/lang/Object;Ljava/lang/Throwable;)V";
		private static final String END_OPEN = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/Object;";

		private final int kind;
		private final int xtype;
		private final String owner;
		private final Label start = new Label();
		private int stat;

		Hook(int kind, int xtype, String owner, int access, String name, String desc, MethodVisitor mv) {
			super(IASM.API, mv, access, name, desc);
			this.kind = kind;
			this.xtype = xtype;
			this.owner = owner;
		}

		private void call(String name, String desc) {
			mv.visitMethodInsn(INVOKESTATIC, TRACE, name, desc, false);
		}

		@Override
		protected void onMethodEnter() {
			switch (kind) {
			case EXEC:
				// start(this, sql or null, xtype)
				loadThis();
				if (xtype == JDBCTraceCV.STMT)
					loadArg(0);
				else
					mv.visitInsn(ACONST_NULL);
				push(xtype);
				call("start", "(Ljava/lang/Object;Ljava/lang/String;I)Ljava/lang/Object;");
				break;
			case OPEN:
				// startOpen(the first String argument, else the class name)
				int idx = AsmUtil.getStringIdx(methodAccess, methodDesc);
				if (idx < 0)
					mv.visitLdcInsn(owner.replace('/', '.'));
				else
					mv.visitVarInsn(ALOAD, idx);
				call("startOpen", "(Ljava/lang/String;)Ljava/lang/Object;");
				break;
			case SET:
				// setParam(this, index, value boxed)
				loadThis();
				loadArg(0);
				loadArg(1);
				valueOf(Type.getArgumentTypes(methodDesc)[1]);
				call("setParam", "(Ljava/lang/Object;ILjava/lang/Object;)V");
				return;
			case CLOSE:
				loadThis();
				call("closeResultSet", "(Ljava/lang/Object;)V");
				return;
			default:
				return;
			}
			stat = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, stat);
			mv.visitLabel(start);
		}

		@Override
		protected void onMethodExit(int opcode) {
			if (opcode == ATHROW)
				return;
			switch (kind) {
			case EXEC:
				// end(rows updated or -1, stat, null)
				if (opcode == IRETURN && Type.getReturnType(methodDesc) == Type.INT_TYPE) {
					dup();
				} else if (opcode == LRETURN) {
					dup2();
					mv.visitInsn(L2I);
				} else {
					push(-1);
				}
				mv.visitVarInsn(ALOAD, stat);
				mv.visitInsn(ACONST_NULL);
				call("end", END);
				break;
			case OPEN:
				// endOpen(connection or null, stat, null), which may wrap the connection
				if (opcode == RETURN)
					mv.visitInsn(ACONST_NULL);
				mv.visitVarInsn(ALOAD, stat);
				mv.visitInsn(ACONST_NULL);
				call("endOpen", END_OPEN);
				if (opcode == RETURN)
					pop();
				else
					mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
				break;
			case NEXT:
				// next(hasRow, this)
				dup();
				loadThis();
				call("next", "(ZLjava/lang/Object;)V");
				break;
			}
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			if (kind == EXEC || kind == OPEN) {
				// Added last, so the method's own handlers keep their precedence.
				Label handler = new Label();
				mv.visitTryCatchBlock(start, handler, handler, "java/lang/Throwable");
				mv.visitLabel(handler);
				dup();
				if (kind == EXEC)
					push(-1);
				else
					mv.visitInsn(ACONST_NULL);
				swap();
				mv.visitVarInsn(ALOAD, stat);
				swap();
				if (kind == EXEC) {
					call("end", END);
				} else {
					call("endOpen", END_OPEN);
					pop();
				}
				mv.visitInsn(ATHROW);
			}
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
