/*
 * When profile_custom_leak_enabled is set, reports objects created by matched code to
 * TraceMain.customLeakOpen with a class-method label: either the object a matched method returns
 * or the new object at the end of a matched constructor.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * hook_custom_open_patterns: the object a matched method returns, or this at the end of a
 * constructor, goes to TraceMain.customLeakOpen(obj, classMethod).
 */
public class CustomLeakOpenASM extends PatternASM {

	public CustomLeakOpenASM() {
		super(Configure.getInstance().hook_custom_open_patterns);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return Configure.getInstance().profile_custom_leak_enabled ? super.transform(cv, className, classDesc) : cv;
	}

	protected MethodVisitor hook(MethodVisitor mv, String className, int access, String name, String desc) {
		final boolean init = "<init>".equals(name);
		// A method other than a constructor qualifies only if its return sort is OBJECT;
		// primitive, void and array results are skipped.
		if (!init && (AsmUtil.isSpecial(name) || Type.getReturnType(desc).getSort() != Type.OBJECT))
			return mv;
		// The label is built once, while the class is being instrumented, and pushed as a
		// constant.
		final String cm = HookCV.classMethod(className, name, desc);
		return new HookMV(access, name, desc, mv, false) {
			protected void onExit(boolean thrown) {
				// Constructors return nothing, so the new object itself is reported.
				if (init)
					loadThis();
				else
					dup();
				push(cm);
				call(TRACEMAIN, "customLeakOpen", "(Ljava/lang/Object;Ljava/lang/String;)V");
			}
		};
	}
}
