/*
 * Adds a call to the stream's File constructor that passes the File argument to openReadFile for
 * FileInputStream, or to openWriteFile otherwise, in the class named by HttpcExtMV.TRACE_HTTPC.
 * The call runs just before the constructor returns.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The File constructors that the other FileInputStream / FileOutputStream constructors delegate
 * to: once the stream is open (at the return), openReadFile(file) / openWriteFile(file).
 */
class FileOpenCV extends ClassVisitor implements Opcodes {
	private final String className;
	private final String ctorDesc;
	private final String entry;

	public FileOpenCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
		// Any class other than FileInputStream is treated as the output stream, whose hooked
		// constructor is (File, boolean).
		boolean read = "java/io/FileInputStream".equals(className);
		this.ctorDesc = read ? "(Ljava/io/File;)V" : "(Ljava/io/File;Z)V";
		this.entry = read ? "openReadFile" : "openWriteFile";
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only the one constructor whose descriptor matches is wrapped; every other method goes
		// through untouched.
		if (mv == null || "<init>".equals(name) == false || ctorDesc.equals(desc) == false)
			return mv;
		// One log line is written for each constructor that gets hooked.
		Logger.info("I141", "asm-file " + className + "." + name + desc);
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitInsn(int opcode) {
				if (opcode == RETURN) {
					// Slot 1 holds the first parameter, the File, since slot 0 is this.
					super.visitVarInsn(ALOAD, 1);
					// Placed before RETURN, the call runs only when the constructor completes
					// normally; if opening throws, it never runs.
					super.visitMethodInsn(INVOKESTATIC, HttpcExtMV.TRACE_HTTPC, entry, "(Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
