package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Injects onEntry() at the start of a method and onExit(false) before each return. With catchAll
 * the original body also runs inside a catch-all handler that calls onExit(true) and rethrows.
 */
class HookMV extends GeneratorAdapter implements Opcodes {
	static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	static final Type OBJECT = Type.getType(Object.class);

	private boolean catchAll;
	private Label body;

	HookMV(int access, String name, String desc, MethodVisitor mv, boolean catchAll) {
		super(IASM.API, mv, access, name, desc);
		this.catchAll = catchAll;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		onEntry();
		if (catchAll)
			body = mark();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN)
			onExit(false);
		super.visitInsn(opcode);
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
	 * (thr null on return). Without a start method the exit call is owner.end(thr).
	 */
	static class Wrap extends HookMV {
		private String owner, start, startDesc, end;
		private Object[] args;
		private int stat;

		Wrap(int access, String name, String desc, MethodVisitor mv, String owner, String start, String startDesc,
				Object[] args, String end) {
			super(access, name, desc, mv, true);
			this.owner = owner;
			this.start = start;
			this.startDesc = startDesc;
			this.args = args;
			this.end = end;
		}

		@Override
		protected void onEntry() {
			if (start == null)
				return;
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
}
