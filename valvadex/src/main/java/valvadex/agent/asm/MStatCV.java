package valvadex.agent.asm;

import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.MethodStat;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.HashUtil;

/**
 * Counts calls, time and errors of each matched method in a MethodStat slot taken when the class
 * is transformed. Methods are left alone once the table is full.
 */
public class MStatCV extends HookCV {
	private static final String METHODSTAT = MethodStat.class.getName().replace('.', '/');

	public MStatCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String name, String desc) {
		if (!MethodCV.isTarget(access, name))
			return mv;
		String cm = classMethod(className, name, desc);
		int idx = MethodStat.add(HashUtil.hash(cm), cm);
		if (idx < 0)
			return mv;
		return new HookMV.Wrap(access, name, desc, mv, METHODSTAT, "start", "(I)Ljava/lang/Object;",
				new Object[] { idx }, "end");
	}
}
