/*
 * Wraps FileInputStream and FileOutputStream in a FileOpenCV when file hooking is on; reserved
 * reports both class names to the ReservedSet.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class FileOpenASM implements IASM, Opcodes {

	public HashSet<String> target = new HashSet<String>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public FileOpenASM() {

		target.add("java/io/FileInputStream");
		target.add("java/io/FileOutputStream");

	}
	Configure conf = Configure.getInstance();
	public ClassVisitor transform(ClassVisitor cv, String className,
			ClassDesc classDesc) {
		// The flag is read on every call rather than at construction, so a later change on the
		// same Configure instance applies to classes transformed afterwards.
		if (conf._hook_file_enabled==false)
			return cv;
		if (target.contains(className)) {
			return new FileOpenCV(cv, className);
		}
		return cv;
	}
}
