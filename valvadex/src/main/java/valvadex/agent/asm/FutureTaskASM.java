package valvadex.agent.asm;

import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.concurrent.FutureTaskCallMV;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * hook_future_classes / hook_future_prefix: a task created in a traced request carries the
 * request's context to the thread that runs it. The class gets a context field set at the end of
 * each constructor; call() and run() attach it at entry and give the thread back its previous
 * context at exit.
 */
public class FutureTaskASM implements IASM, Opcodes {
	private static final String TCM = TraceContextManager.class.getName().replace('.', '/');
	private static final String CTX_DESC = "L" + TraceContext.class.getName().replace('.', '/') + ";";

	private boolean enabled;
	private Set<String> classes;
	private String[] prefixes;
	private byte xtype;

	public FutureTaskASM() {
		this(ChildTypes.FUTURE);
	}

	FutureTaskASM(byte xtype) {
		Configure conf = Configure.getInstance();
		boolean future = xtype == ChildTypes.FUTURE;
		this.enabled = future ? conf._hook_future : conf._hook_runnable;
		this.classes = HookingSet.getHookingClassSet(future ? conf.hook_future_classes : conf.hook_runnable_classes);
		this.prefixes = future ? conf.hook_future_prefix : conf.hook_runnable_prefix;
		this.xtype = xtype;
	}

	/**
	 * Nothing is reserved: redefinition can't add the field, so only classes loading after the
	 * agent are hooked.
	 */
	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!enabled || classDesc.classBeingRedefined != null)
			return cv;
		if (classes.contains(className))
			return new TaskCV(cv, className, xtype);
		for (int i = 0; i < prefixes.length; i++) {
			if (className.startsWith(prefixes[i]))
				return new TaskCV(cv, className, xtype);
		}
		return cv;
	}

	static class TaskCV extends ClassVisitor {
		private String className;
		private byte xtype;
		// The class already has the field, e.g. both task settings name it.
		private boolean done;

		TaskCV(ClassVisitor cv, String className, byte xtype) {
			super(IASM.API, cv);
			this.className = className;
			this.xtype = xtype;
		}

		@Override
		public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
			if (TraceFutureTask.CTX_FIELD.equals(name))
				done = true;
			return super.visitField(access, name, desc, signature, value);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || done || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0)
				return mv;
			if ("<init>".equals(name)) {
				return new HookMV(access, name, desc, mv, false) {
					protected void onExit(boolean thrown) {
						loadThis();
						call(TCM, "getLocalContext", "()" + CTX_DESC);
						mv.visitFieldInsn(PUTFIELD, className, TraceFutureTask.CTX_FIELD, CTX_DESC);
					}
				};
			}
			if ("run".equals(name) && "()V".equals(desc)
					|| xtype == ChildTypes.FUTURE && "call".equals(name) && desc.startsWith("()")) {
				MethodVisitor attach = new FutureTaskCallMV(access, name, desc, mv, className, xtype);
				return new HookMV(access, name, desc, attach, true) {
					private int prev;

					@Override
					public void visitCode() {
						// Read before the attach, which FutureTaskCallMV emits in its visitCode.
						call(TCM, "getLocalContext", "()" + CTX_DESC);
						prev = newLocal(Type.getType(CTX_DESC));
						storeLocal(prev);
						super.visitCode();
					}

					protected void onExit(boolean thrown) {
						loadLocal(prev);
						call(TCM, "attach", "(" + CTX_DESC + ")V");
					}
				};
			}
			return mv;
		}

		@Override
		public void visitEnd() {
			if (!done) {
				// transient: a serialized task must not drag the context along.
				FieldVisitor fv = super.visitField(ACC_PRIVATE | ACC_TRANSIENT, TraceFutureTask.CTX_FIELD, CTX_DESC, null, null);
				if (fv != null)
					fv.visitEnd();
			}
			super.visitEnd();
		}
	}
}
