/*
 * Adds a call to TraceMain.capThis with the class, constructor descriptor and the new object at
 * the end of each constructor matched by hook_constructor_patterns.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * hook_constructor_patterns: TraceMain.capThis(className, desc, this) at the end of each matched
 * constructor.
 */
public class CapThisASM extends PatternASM {

	public CapThisASM() {
		super(Configure.getInstance().hook_constructor_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, final String className, int access, String name,
			final String desc) {
		// Only constructors are hooked; other matched methods are not changed.
		if (!"<init>".equals(name))
			return mv;
		return new HookMV(access, name, desc, mv, false) {
			protected void onExit(boolean thrown) {
				push(className);
				push(desc);
				// The call is made at exit, after the superclass constructor has run, so this can
				// be passed as an initialized object.
				loadThis();
				call(TRACEMAIN, "capThis", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
			}
		};
	}
}
