/*
 * Wraps java.lang.Thread in a ThreadStartCV when trace_thread_start_enabled is true. reserved adds
 * nothing, and the flag is read on each transform call.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ThreadStartASM implements IASM, Opcodes {

	Configure conf = Configure.getInstance();
	public ThreadStartASM() {
		
	}
	public void reserved(ReservedSet classSet) {
	}

	public boolean isTarget(String className) {

		// Compares the exact internal name, so subclasses of Thread are not wrapped by this check.
		return "java/lang/Thread".equals(className);
	}

	public ClassVisitor transform(ClassVisitor cv, String className,
			ClassDesc classDesc) {

		if (conf.trace_thread_start_enabled == false)
			return cv;

		if (isTarget(className))
			return new ThreadStartCV(cv, className, false);
		return cv;
	}
}
