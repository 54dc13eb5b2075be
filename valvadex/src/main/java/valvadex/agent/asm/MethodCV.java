package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.HashUtil;

/**
 * Wraps each matched method with TraceMain.startMethod(hash, classMethod) and
 * TraceMain.endMethod(stat, thr).
 */
public class MethodCV extends HookCV {

	public MethodCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String name, String desc) {
		if (!isTarget(access, name))
			return mv;
		String cm = classMethod(className, name, desc);
		return new HookMV.Wrap(access, name, desc, mv, HookMV.TRACEMAIN, "startMethod",
				"(ILjava/lang/String;)Ljava/lang/Object;", new Object[] { HashUtil.hash(cm), cm }, "endMethod");
	}

	/**
	 * The hook_method_* rules, also used by the method statistics: no constructors or
	 * initializers, no ignored prefixes (get, set), and only the enabled access levels.
	 */
	static boolean isTarget(int access, String name) {
		Configure conf = Configure.getInstance();
		if (AsmUtil.isSpecial(name) || conf.isIgnoreMethodPrefix(name))
			return false;
		if ((access & ACC_PUBLIC) != 0)
			return conf.hook_method_access_public_enabled;
		if ((access & ACC_PRIVATE) != 0)
			return conf.hook_method_access_private_enabled;
		if ((access & ACC_PROTECTED) != 0)
			return conf.hook_method_access_protected_enabled;
		return conf.hook_method_access_none_enabled;
	}
}
