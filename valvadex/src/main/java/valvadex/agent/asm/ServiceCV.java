/*
 * Each method passed to hook() that is neither a constructor nor an initializer and whose access
 * level is enabled gets a HookMV.Call, which is given the class name and the names of TraceMain's
 * startService and endService.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_service_*: each matching method (hook_service_access_* allowing) runs as a transaction:
 * stat = TraceMain.startService(class, method, desc, this, args) at entry and
 * TraceMain.endService(stat, returnValue, thr) at every exit.
 */
class ServiceCV extends HookCV {
	public ServiceCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	@Override
	protected MethodVisitor hook(MethodVisitor mv, int access, String name, String desc) {
		// Returning mv unchanged leaves the method as it was.
		if (AsmUtil.isSpecial(name) || accessEnabled(access) == false)
			return mv;
		Logger.info("I121", "service " + className + "." + name + desc);
		return new HookMV.Call(access, name, desc, mv, className, HookMV.TRACEMAIN, "startService", "endService");
	}

	/**
	 * The flags are tested in the order public, private, protected; a method with none of them is
	 * package-private and follows the none setting. The settings are read on each call, so their
	 * values at transformation time decide.
	 */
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
