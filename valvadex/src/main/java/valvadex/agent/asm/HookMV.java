package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Injects onEntry() at the start of a method (of a constructor, after its super call) and
 * onExit(false) before each return. With catchAll the original body also runs inside a catch-all
 * handler that calls onExit(true) and rethrows.
 */
class HookMV extends AdviceAdapter implements Opcodes {
	static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	static final Type OBJECT = Type.getType(Object.class);

	private boolean catchAll;
	private Label body;

	HookMV(int access, String name, String desc, MethodVisitor mv, boolean catchAll) {
		super(IASM.API, mv, access, name, desc);
		this.catchAll = catchAll;
	}

	@Override
	protected void onMethodEnter() {
		onEntry();
		if (catchAll)
			body = mark();
	}

	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW)
			onExit(false);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (catchAll) {
			// Declared after the method's own handlers, so those are tried first.
			catchException(body, mark(), null);
			onExit(true);
			throwException();
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	protected void onEntry() {
	}

	/**
	 * The return value, or with thrown the Throwable, is on top of the stack and must stay there.
	 */
	protected void onExit(boolean thrown) {
	}

	protected void call(String owner, String name, String desc) {
		mv.visitMethodInsn(INVOKESTATIC, owner, name, desc, false);
	}

	protected void loadThisOrNull() {
		if ((getAccess() & ACC_STATIC) != 0)
			mv.visitInsn(ACONST_NULL);
		else
			loadThis();
	}

	/**
	 * owner.start(args...) at entry is kept as the stat, and owner.end(stat, thr) runs at every exit
	 * (thr null on return). Without a start method the exit call is owner.end(thr). A subclass may
	 * load the method's own values before the args (loadStartArgs).
	 */
	static class Wrap extends HookMV {
		private String owner, start, startDesc, end;
		private Object[] args;
		int stat;

		Wrap(int access, String name, String desc, MethodVisitor mv, String owner, String start, String startDesc,
				Object[] args, String end) {
			super(access, name, desc, mv, true);
			this.owner = owner;
			this.start = start;
			this.startDesc = startDesc;
			this.args = args;
			this.end = end;
		}

		protected void loadStartArgs() {
		}

		@Override
		protected void onEntry() {
			if (start == null)
				return;
			loadStartArgs();
			for (int i = 0; i < args.length; i++)
				mv.visitLdcInsn(args[i]);
			call(owner, start, startDesc);
			stat = newLocal(OBJECT);
			storeLocal(stat);
		}

		@Override
		protected void onExit(boolean thrown) {
			if (thrown)
				dup();
			else
				mv.visitInsn(ACONST_NULL);
			if (start == null) {
				call(owner, end, "(Ljava/lang/Throwable;)V");
			} else {
				loadLocal(stat);
				swap();
				call(owner, end, "(Ljava/lang/Object;Ljava/lang/Throwable;)V");
			}
		}
	}

	/**
	 * stat = owner.start(className, methodName, desc, this or null, args[]) at entry and
	 * owner.end(stat, returnValue, thr) at every exit: primitives boxed, null for void, thr null on
	 * return and the return value null on a throw.
	 */
	static class Call extends HookMV {
		private static final String START_DESC = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
		private final String className, desc, owner, start, end;
		private int stat;

		Call(int access, String name, String desc, MethodVisitor mv, String className, String owner, String start,
				String end) {
			super(access, name, desc, mv, true);
			this.className = className;
			this.desc = desc;
			this.owner = owner;
			this.start = start;
			this.end = end;
		}

		@Override
		protected void onEntry() {
			push(className);
			push(getName());
			push(desc);
			loadThisOrNull();
			loadArgArray();
			call(owner, start, START_DESC);
			stat = newLocal(OBJECT);
			storeLocal(stat);
		}

		@Override
		protected void onExit(boolean thrown) {
			if (thrown) {
				dup();
				loadLocal(stat);
				swap();
				mv.visitInsn(ACONST_NULL);
				swap();
			} else {
				Type rt = getReturnType();
				if (rt.getSize() == 2)
					dup2();
				else if (rt.getSize() == 1)
					dup();
				valueOf(rt);
				loadLocal(stat);
				swap();
				mv.visitInsn(ACONST_NULL);
			}
			call(owner, end, END_DESC);
		}
	}
}
