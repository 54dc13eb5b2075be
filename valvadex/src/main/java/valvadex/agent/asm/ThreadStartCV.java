package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * TraceMain.threadStart(this) at the entry of Thread.start(). The class is redefined while loaded,
 * so only the method body changes.
 */
public class ThreadStartCV extends ClassVisitor implements Opcodes {

	public ThreadStartCV(ClassVisitor cv, String className, boolean flag) {
		super(IASM.API, cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || !"start".equals(name) || !"()V".equals(desc))
			return mv;
		return new HookMV(access, name, desc, mv, false) {
			protected void onEntry() {
				loadThis();
				call(TRACEMAIN, "threadStart", "(Ljava/lang/Object;)V");
			}
		};
	}
}
