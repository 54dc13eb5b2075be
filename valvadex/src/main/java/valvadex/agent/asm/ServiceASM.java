/*
 * Selects service-entry classes for ServiceCV in the same order as method hooking: configured
 * class patterns, then an exact direct superclass, then each interface the class lists, stopping
 * at the first HookingSet found. Only _hook_serivce_enabled gates it. With no configured entries,
 * the loop runs zero times, but each call still does the supers lookup.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ServiceASM implements IASM, Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(Configure.getInstance().hook_service_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_service_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet.getHookingClassMethodSet(Configure.getInstance().hook_service_interfaces);

	/**
	 * Only target is passed here; supers and interfaces are not given to the ReservedSet.
	 */
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		if (Configure.getInstance()._hook_serivce_enabled == false)
			return cv;
		
		HookingSet mset = null;

		for (int i = 0; i < target.size(); i++) {//패턴매핑
			mset = target.get(i);
			if(mset.classMatch.include(className))
				return new ServiceCV(cv, mset, className);
		}

		mset = supers.get(classDesc.superName); //수퍼클래스 매핑
		if (mset != null)
			return new ServiceCV(cv, mset, className);

		if ((interfaces.size() > 0) && classDesc.interfaces != null) { //인터페이스
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null)
					return new ServiceCV(cv, mset, className);
			}
		}

		return cv;
	}
}
