/*
 * Picks Play 2 request-handling classes for HttpPlay2CV: any class whose direct superclass is in
 * superSet, or the single ActionBuilder anonymous class listed in target. Both paths are skipped
 * while _hook_serivce_enabled is false. reserved adds nothing, so neither group is reported to the
 * ReservedSet.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpPlay2ASM implements IASM, Opcodes {

	public HashSet<String> superSet = new HashSet<String>();

	public HttpPlay2ASM() {

		superSet.add("play/mvc/Action");
		superSet.add("play/mvc/Action$Simple");

	}

	private Map<String, HookingSet> target = new HashMap<String, HookingSet>();
	{

		String method = "apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future;";
		AsmUtil.add(target, "play/api/mvc/ActionBuilder$$anon$1", method);
	}

	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, String className,
			ClassDesc classDesc) {

		if (Configure.getInstance()._hook_serivce_enabled == false) {
			return cv;
		}
		// Superclass matches pass a null HookingSet to HttpPlay2CV and are checked before the
		// target lookup, so they take precedence.
		if (superSet.contains(classDesc.superName)) {
			return new HttpPlay2CV(cv, className, null);
		}
		HookingSet mset = target.get(className);
		if (mset != null) {
			return new HttpPlay2CV(cv, className, mset);
		}
		return cv;
	}
}
