/*
 * Adds a call that passes the receiver to TraceMain.customLeakClose at the entry of each instance
 * method matched by hook_custom_close_patterns, but only while profile_custom_leak_enabled is set.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_custom_close_patterns: TraceMain.customLeakClose(this) at the entry of a matched instance
 * method.
 */
public class CustomLeakCloseASM extends PatternASM {

	public CustomLeakCloseASM() {
		super(Configure.getInstance().hook_custom_close_patterns);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// With the flag off, the class passes through with no pattern matching.
		return Configure.getInstance().profile_custom_leak_enabled ? super.transform(cv, className, classDesc) : cv;
	}

	protected MethodVisitor hook(MethodVisitor mv, String className, int access, String name, String desc) {
		// Static methods have no this to pass, so they are skipped.
		if (AsmUtil.isSpecial(name) || (access & ACC_STATIC) != 0)
			return mv;
		return new HookMV(access, name, desc, mv, false) {
			protected void onEntry() {
				loadThis();
				call(TRACEMAIN, "customLeakClose", "(Ljava/lang/Object;)V");
			}
		};
	}
}
