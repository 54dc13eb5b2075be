package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * hook_service_*: each matching method (hook_service_access_* allowing) runs as a transaction:
 * stat = TraceMain.startService(class, method, desc, this, args) at entry and
 * TraceMain.endService(stat, returnValue, thr) at every exit.
 */
class ServiceCV extends HookCV {
	private static final String END_DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

	public ServiceCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	@Override
	protected MethodVisitor hook(MethodVisitor mv, int access, final String name, final String desc) {
		if (AsmUtil.isSpecial(name) || accessEnabled(access) == false)
			return mv;
		Logger.info("I121", "service " + className + "." + name + desc);
		final Type rt = Type.getReturnType(desc);
		return new HookMV(access, name, desc, mv, true) {
			private int stat;

			@Override
			protected void onEntry() {
				push(className);
				push(name);
				push(desc);
				loadThisOrNull();
				loadArgArray();
				call(TRACEMAIN, "startService",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
				stat = newLocal(OBJECT);
				storeLocal(stat);
			}

			/** endService(stat, boxed return value or null, thr or null) */
			@Override
			protected void onExit(boolean thrown) {
				if (thrown) {
					dup();
					loadLocal(stat);
					swap();
					mv.visitInsn(ACONST_NULL);
					swap();
				} else {
					if (rt.getSize() == 2)
						dup2();
					else if (rt.getSize() == 1)
						dup();
					valueOf(rt);
					loadLocal(stat);
					swap();
					mv.visitInsn(ACONST_NULL);
				}
				call(TRACEMAIN, "endService", END_DESC);
			}
		};
	}

	private static boolean accessEnabled(int access) {
		Configure conf = Configure.getInstance();
		if ((access & ACC_PUBLIC) != 0)
			return conf.hook_service_access_public_enabled;
		if ((access & ACC_PRIVATE) != 0)
			return conf.hook_service_access_private_enabled;
		if ((access & ACC_PROTECTED) != 0)
			return conf.hook_service_access_protected_enabled;
		return conf.hook_service_access_none_enabled;
	}
}
