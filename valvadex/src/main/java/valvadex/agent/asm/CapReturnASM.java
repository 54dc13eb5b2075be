/*
 * Instruments the value-returning methods matched by hook_return_patterns so that, at each exit, a
 * boxed copy of the result goes to TraceMain.capReturn along with the class, name, descriptor and
 * receiver.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * hook_return_patterns: TraceMain.capReturn(className, methodName, desc, this, value) before each
 * return of a method that returns a value.
 */
public class CapReturnASM extends PatternASM {

	public CapReturnASM() {
		super(Configure.getInstance().hook_return_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, final String className, int access, final String name,
			final String desc) {
		final Type rt = Type.getReturnType(desc);
		// Void methods have nothing to capture, so they are left as they are.
		if (AsmUtil.isSpecial(name) || rt.getSort() == Type.VOID)
			return mv;
		return new HookMV(access, name, desc, mv, false) {
			private int value = -1;

			protected void onExit(boolean thrown) {
				// The return value is on the operand stack here; it is duplicated (dup2 for long
				// and double, which take two slots) so the original is still returned after the
				// copy is boxed and stored.
				if (rt.getSize() == 2)
					dup2();
				else
					dup();
				valueOf(rt);
				// One local is allocated at the first exit point and reused by every later one.
				if (value < 0)
					value = newLocal(OBJECT);
				storeLocal(value);
				push(className);
				push(name);
				push(desc);
				loadThisOrNull();
				loadLocal(value);
				call(TRACEMAIN, "capReturn",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V");
			}
		};
	}
}
