package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.jdbc.PsInitAttach;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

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
	static class Hook extends HookMV {
		static final int EXEC = 0, SET = 1, NEXT = 2, CLOSE = 3, OPEN = 4;
		private static final String TRACE = JdbcAsm.TRACE_SQL;
		private static final String END = "(ILjava/lang/Object;Ljava/lang/Throwable;)V";
		private static final String END_OPEN = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/Object;";

		private final int kind;
		private final int xtype;
		private final String owner;
		private int stat;

		Hook(int kind, int xtype, String owner, int access, String name, String desc, MethodVisitor mv) {
			super(access, name, desc, mv, kind == EXEC || kind == OPEN);
			this.kind = kind;
			this.xtype = xtype;
			this.owner = owner;
		}

		@Override
		protected void onEntry() {
			switch (kind) {
			case EXEC:
				// start(this, sql or null, xtype)
				loadThis();
				if (xtype == JDBCTraceCV.STMT)
					loadArg(0);
				else
					mv.visitInsn(ACONST_NULL);
				push(xtype);
				call(TRACE, "start", "(Ljava/lang/Object;Ljava/lang/String;I)Ljava/lang/Object;");
				break;
			case OPEN:
				// startOpen(the first String argument, else the class name)
				int idx = AsmUtil.getStringIdx(methodAccess, methodDesc);
				if (idx < 0)
					mv.visitLdcInsn(owner.replace('/', '.'));
				else
					mv.visitVarInsn(ALOAD, idx);
				call(TRACE, "startOpen", "(Ljava/lang/String;)Ljava/lang/Object;");
				break;
			case SET:
				// setParam(this, index, value boxed)
				loadThis();
				loadArg(0);
				loadArg(1);
				valueOf(Type.getArgumentTypes(methodDesc)[1]);
				call(TRACE, "setParam", "(Ljava/lang/Object;ILjava/lang/Object;)V");
				return;
			case CLOSE:
				loadThis();
				call(TRACE, "closeResultSet", "(Ljava/lang/Object;)V");
				return;
			default:
				return;
			}
			stat = newLocal(OBJECT);
			storeLocal(stat);
		}

		@Override
		protected void onExit(boolean thrown) {
			switch (kind) {
			case EXEC:
				// end(rows updated or -1, stat, thr or null)
				if (thrown) {
					dup();
					push(-1);
					swap();
				} else if (getReturnType() == Type.INT_TYPE) {
					dup();
				} else if (getReturnType() == Type.LONG_TYPE) {
					dup2();
					mv.visitInsn(L2I);
				} else {
					push(-1);
				}
				loadStat(thrown);
				call(TRACE, "end", END);
				break;
			case OPEN:
				// endOpen(connection or null, stat, thr or null), which may wrap the connection; a
				// constructor hands its stat for the connection
				if (thrown) {
					dup();
					mv.visitInsn(ACONST_NULL);
					swap();
				} else if (getReturnType() == Type.VOID_TYPE) {
					loadLocal(stat);
				}
				loadStat(thrown);
				call(TRACE, "endOpen", END_OPEN);
				if (thrown || getReturnType() == Type.VOID_TYPE)
					pop();
				else
					mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
				break;
			case NEXT:
				// next(hasRow, this)
				dup();
				loadThis();
				call(TRACE, "next", "(ZLjava/lang/Object;)V");
				break;
			}
		}

		/** stat, then the Throwable below it (thrown) or null. */
		private void loadStat(boolean thrown) {
			loadLocal(stat);
			if (thrown)
				swap();
			else
				mv.visitInsn(ACONST_NULL);
		}
	}
}
