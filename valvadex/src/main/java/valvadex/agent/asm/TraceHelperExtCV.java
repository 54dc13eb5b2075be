/*
 * Class visitor that wraps each method matching mset in a TraceHelperExtMV, handing it the access
 * bits, descriptor, parsed argument types, static flag and names, and logs every method it hooks.
 * Unmatched methods and names that AsmUtil.isSpecial flags keep the downstream visitor.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class TraceHelperExtCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;

	public TraceHelperExtCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, //
			String methodName, //
			String desc, //
			String signature, //
			String[] exceptions) {

		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		if (mv != null) {
			if (mset.isA(methodName, desc)) {

				
				// Checked after the mset match, so a pattern that covers such a name still leaves
				// the method untouched.
				if(AsmUtil.isSpecial(methodName)) {	
					return mv;
				}
				
				Logger.println("A101", 10, "tracehelper: " + className + "." + methodName + desc);
				return new TraceHelperExtMV(access, desc, mv, //
						Type.getArgumentTypes(desc), //
						(access & ACC_STATIC) != 0, //
						className, methodName, desc);
			}
		}
		return mv;
	}
}
