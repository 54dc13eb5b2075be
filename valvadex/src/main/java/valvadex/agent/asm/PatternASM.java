package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A hook whose setting lists "pkg.Class.method" patterns: the first set whose class pattern takes
 * the class decides which methods go to hook().
 */
abstract class PatternASM implements IASM, Opcodes {
	private List<HookingSet> target;

	PatternASM(String patterns) {
		target = HookingSet.getHookingMethodSet(patterns);
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className))
				return newCV(cv, mset, className);
		}
		return cv;
	}

	protected ClassVisitor newCV(ClassVisitor cv, HookingSet mset, String className) {
		return new HookCV(cv, mset, className) {
			protected MethodVisitor hook(MethodVisitor mv, int access, String name, String desc) {
				return PatternASM.this.hook(mv, className, access, name, desc);
			}
		};
	}

	/**
	 * Returns mv itself to leave the method unchanged.
	 */
	protected MethodVisitor hook(MethodVisitor mv, String className, int access, String name, String desc) {
		return mv;
	}
}
