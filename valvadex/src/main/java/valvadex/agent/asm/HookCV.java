package valvadex.agent.asm;

import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hands each method with code (not abstract or native) that the set names to hook().
 */
abstract class HookCV extends ClassVisitor implements Opcodes {
	protected String className;
	private HookingSet mset;

	HookCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || !mset.isA(name, desc))
			return mv;
		return hook(mv, access, name, desc);
	}

	/**
	 * Returns mv itself to leave the method unchanged.
	 */
	protected abstract MethodVisitor hook(MethodVisitor mv, int access, String name, String desc);

	/**
	 * "pkg.Class.method(desc)"
	 */
	static String classMethod(String className, String name, String desc) {
		return className.replace('/', '.') + "." + name + desc;
	}
}
