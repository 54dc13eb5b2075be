/*
 * Class visitor that replaces the method visitor of each method matched by mset with an HttpcExtMV
 * and logs each method it hooks; all other methods keep the downstream visitor unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class HttpcExtCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;

	public HttpcExtCV(ClassVisitor cv, HookingSet mset, String className) {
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
		// A null visitor means the downstream chain dropped the method, so there is nothing to
		// wrap.
		if (mv != null) {
			if (mset.isA(methodName, desc)) {

				
				if(AsmUtil.isSpecial(methodName)) {	
					return mv;
				}
				
				Logger.info("I109", ("asm-httpc " + className + "." + methodName + desc));
				// Passes the parsed argument types and whether the access bits include ACC_STATIC;
				// for example, public static access yields true.
				return new HttpcExtMV(access, desc, mv, //
						Type.getArgumentTypes(desc), //
						(access & ACC_STATIC) != 0, //
						className, methodName, desc);
			}
		}
		return mv;
	}
}
