package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public interface IASM {

	public final static boolean isASM4 = "true".equalsIgnoreCase(System.getProperty("asm4"));
	/**
	 * Uses ASM4 on Java 1.5 or when -Dasm4=true is set (case ignored). Otherwise uses ASM9, which
	 * accepts the nest attributes of Java 11+ class files.
	 */
	public final static int API = (SystemUtil.IS_JAVA_1_5 || isASM4) ? Opcodes.ASM4 : Opcodes.ASM9;

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);

	public void reserved(ReservedSet classSet);
}
