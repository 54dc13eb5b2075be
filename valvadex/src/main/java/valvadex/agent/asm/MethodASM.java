/*
 * Selects classes for MethodCV from three configured sources, tried in order: class patterns in
 * target, an exact direct-superclass match in supers, then each interface the class lists in
 * interfaces. The first match supplies the HookingSet and ends the search. transform returns the
 * visitor unchanged when method hooking is off, when all three sources are empty, or when
 * Configure marks the class as ignored.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class MethodASM implements IASM, Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(Configure.getInstance().hook_method_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_method_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_method_interfaces);
	/**
	 * Computed once in the constructor, after the field initializers have built all three sources.
	 * It lets transform skip matching when nothing is configured.
	 */
	private boolean hasConf;
	
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public MethodASM() {
		hasConf = target.size() > 0 || supers.size() > 0 || interfaces.size() > 0;
	}

	Configure conf = Configure.getInstance();
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		if (conf._hook_methods_enabled == false)
			return cv;
		if (hasConf == false)
			return cv;
		
		if(conf.isIgnoreMethodClass(className))
			return cv;
		
		HookingSet mset = null;

		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if(mset.classMatch.include(className))
				return new MethodCV(cv, mset, className);
		}

		mset = supers.get(classDesc.superName);
		if (mset != null)
			return new MethodCV(cv, mset, className);

		if ((interfaces.size() > 0) && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null)
					return new MethodCV(cv, mset, className);
			}
		}

		return cv;
	}
}
