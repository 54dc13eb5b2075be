/*
 * Hooks onThrowable of the anonymous WS$WSRequest$1 class. The constructor records it in reserved,
 * reserved() reports the name to the ReservedSet, and transform wraps that exact class in a
 * PlayWSRequestThrowableHandlerCV. Matching needs the full internal name, including the $1 suffix,
 * and no Configure flag gates it.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class PlayWSRequestThrowableHandlerASM implements IASM, Opcodes {

	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public PlayWSRequestThrowableHandlerASM() {

		AsmUtil.add(reserved, "play/libs/WS$WSRequest$1", "onThrowable");

	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className,
			ClassDesc classDesc) {

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new PlayWSRequestThrowableHandlerCV(cv, mset, className);
		}

		return cv;
	}
}
