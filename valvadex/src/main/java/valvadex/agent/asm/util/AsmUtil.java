package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class AsmUtil implements Opcodes {

	/**
	 * Adds a method ("name" or "name(desc)") to the exact-name set of the internal class name.
	 */
	public static void add(Map<String, HookingSet> map, String className, String method) {
		HookingSet set = map.get(className);
		if (set == null) {
			set = new HookingSet(className);
			map.put(className, set);
		}
		set.add(method);
	}

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/**
	 * Constructors and static initializers are never wrapped by the method hooks.
	 */
	public static boolean isSpecial(String methodName) {
		return methodName.startsWith("<");
	}

	/**
	 * The local variable slot of the first String parameter, or -1 when there is none.
	 */
	public static int getStringIdx(int access, String desc) {
		int slot = (access & ACC_STATIC) != 0 ? 0 : 1;
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			if ("java/lang/String".equals(args[i].getInternalName()))
				return slot;
			slot += args[i].getSize();
		}
		return -1;
	}
}
