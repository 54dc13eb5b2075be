/*
 * In classes whose recorded annotations contain both "Lorg/springframework/" and "Controller",
 * each method with code that carries @ExceptionHandler gets handled() inserted at entry. The two
 * texts are searched for separately in the whole annotation string, so they may come from
 * different annotations. reserved() adds nothing, so no class is marked for redefinition.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.AnnotationVisitor;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Spring's @ExceptionHandler methods, in classes annotated as controllers or controller advice:
 * their Throwable arguments go to TraceMain.handledException at entry.
 */
public class SpringExceptionHandlerASM implements IASM, Opcodes {
	/**
	 * Descriptor form, as visitAnnotation receives it.
	 */
	private static final String HANDLER = "Lorg/springframework/web/bind/annotation/ExceptionHandler;";

	public void reserved(ReservedSet classSet) {
	}

	/** Stereotype/Controller, RestController, ControllerAdvice and RestControllerAdvice. */
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		String annotations = classDesc.annotations;
		// A null string means no annotations were recorded for the class.
		if (annotations == null || annotations.indexOf("Lorg/springframework/") < 0 || annotations.indexOf("Controller") < 0)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(final int access, final String name, final String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Abstract and native methods have no code to add to.
				if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				// annotations come before the code
				return new MethodVisitor(API, mv) {
					// Set while the method's annotations are visited and read in visitCode; each
					// method gets its own visitor, so the flag never carries over.
					private boolean handler;

					@Override
					public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
						if (HANDLER.equals(annotation))
							handler = true;
						// The annotation is still forwarded, so it stays in the class.
						return super.visitAnnotation(annotation, visible);
					}

					@Override
					public void visitCode() {
						super.visitCode();
						if (handler) {
							Logger.info("I124", "exception handler " + className + "." + name + desc);
							// Uses the same argument scan as the Play error handler.
							Play2ExceptionHandlerCV.handled(mv, access, desc);
						}
					}
				};
			}
		};
	}
}
