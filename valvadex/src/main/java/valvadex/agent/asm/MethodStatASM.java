/*
 * Applies the same three-step selection as MethodASM but reads the hook_method_stat settings and
 * wraps matches in MStatCV. Class patterns are tried first, then the direct superclass, then each
 * listed interface; the first match wins.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodStatASM implements IASM, Opcodes {

	Configure conf = Configure.getInstance();
	private List<HookingSet> target = HookingSet.getHookingMethodSet(Configure.getInstance().hook_method_stat_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_method_stat_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_method_stat_interfaces);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}
	/**
	 * Declared after the three sources, so field initialization order guarantees they are built
	 * when this flag is computed. Placed above them, it would read a null target and throw.
	 */
	private boolean hasConf = target.size() > 0 || supers.size() > 0 || interfaces.size() > 0;

	
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		// Shares the _hook_methods_enabled switch with MethodASM rather than using a separate
		// statistics flag.
		if (conf._hook_methods_enabled == false)
			return cv;
		if (hasConf == false)
			return cv;
		
		HookingSet mset = null;
		
		if(conf.isIgnoreMethodClass(className))
			return cv;

		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if(mset.classMatch.include(className))
				return new MStatCV(cv, mset, className);
		}

		mset = supers.get(classDesc.superName);
		if (mset != null)
			return new MStatCV(cv, mset, className);

		if ((interfaces.size() > 0) && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null)
					return new MStatCV(cv, mset, className);
			}
		}

		return cv;
	}
}
