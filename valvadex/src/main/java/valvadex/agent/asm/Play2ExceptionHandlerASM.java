/*
 * Hooks handleError of Play's DefaultApplication. The constructor records that single class and
 * method in reserved, reserved() reports the class name to the ReservedSet, and transform wraps
 * only that class in a Play2ExceptionHandlerCV. No Configure flag gates this hook.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class Play2ExceptionHandlerASM implements IASM, Opcodes {

	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public Play2ExceptionHandlerASM() {

		AsmUtil.add(reserved, "play/api/DefaultApplication", "handleError");

	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className,
			ClassDesc classDesc) {

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new Play2ExceptionHandlerCV(cv, mset, className);
		}

		return cv;
	}
}
