package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpPlay2ASM_ implements IASM, Opcodes {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Always returns null, not the given visitor, and reserves no classes.
		return null;
	}

	public void reserved(ReservedSet classSet) {
	}
}
