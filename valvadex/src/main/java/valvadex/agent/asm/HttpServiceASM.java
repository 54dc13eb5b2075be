/*
 * Chooses the servlet classes to hook and instruments their service method through ServletCV and
 * ServletMV, a HookMV.Wrap. The class set is built once from configuration plus HttpServlet, and
 * reserved passes it on; transform checks the enable flag for each class. JspServletASM reuses
 * ServletCV with jsp set, which switches the start entry to TraceMain.startJsp and passes the
 * dotted class and method name as an extra argument.
 */
package valvadex.agent.asm;

import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * HttpServlet.service(ServletRequest, ServletResponse), and that of the hook_httpservlet_classes:
 * stat = TraceMain.startHttpService(req, res) at entry (a blocked or rejected request, already
 * answered, returns at once), TraceMain.endHttpService(stat, thr) at every exit, thr rethrown.
 */
public class HttpServiceASM implements IASM, Opcodes {
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";

	private Set<String> classes = HookingSet.getHookingClassSet(Configure.getInstance().hook_httpservlet_classes);

	public HttpServiceASM() {
		// The set holds slash-separated internal names, the same form transform receives as
		// className.
		classes.add("javax/servlet/http/HttpServlet");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(classes);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The flag is read on each transform, so only classes transformed after a change follow
		// it.
		if (Configure.getInstance()._hook_serivce_enabled == false || classes.contains(className) == false)
			return cv;
		return new ServletCV(cv, className, "service", SERVICE_DESC, false);
	}

	/** The servlet method of the class; with jsp, its _jspService (TraceMain.startJsp). */
	static class ServletCV extends ClassVisitor {
		private final String className, method, methodDesc;
		private final boolean jsp;

		ServletCV(ClassVisitor cv, String className, String method, String methodDesc, boolean jsp) {
			super(API, cv);
			this.className = className;
			this.method = method;
			this.methodDesc = methodDesc;
			this.jsp = jsp;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || method.equals(name) == false || methodDesc.equals(desc) == false
					|| (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0)
				return mv;
			Logger.info("I120", (jsp ? "jsp " : "http-service ") + className + "." + name + desc);
			// For example, className org/apache/jsp/index_jsp with _jspService gives
			// "org.apache.jsp.index_jsp._jspService"; without jsp the name is null and the plain
			// service start is used.
			return new ServletMV(access, name, desc, mv, jsp ? className.replace('/', '.') + "." + name : null);
		}
	}

	private static class ServletMV extends HookMV.Wrap {
		ServletMV(int access, String name, String desc, MethodVisitor mv, String jspName) {
			// Both start entries get the method's two arguments through loadStartArgs. startJsp
			// also gets jspName, pushed as a constant from args. The end entry is endHttpService
			// in both cases.
			super(access, name, desc, mv, TRACEMAIN, jspName == null ? "startHttpService" : "startJsp",
					jspName == null ? "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"
							: "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
					jspName == null ? new Object[0] : new Object[] { jspName }, "endHttpService");
		}

		@Override
		protected void loadStartArgs() {
			loadArgs();
		}

		@Override
		protected void onEntry() {
			super.onEntry();
			Label go = newLabel();
			// ifZCmp(EQ) jumps past the return when isBlocked gives false, so a normal request
			// enters the body. Wrap marks the catch-all start after onEntry, so this early return
			// lies outside the handler.
			loadLocal(stat);
			call(TRACEMAIN, "isBlocked", "(Ljava/lang/Object;)Z");
			ifZCmp(EQ, go);
			mv.visitInsn(RETURN); // not through onExit: nothing to end
			mark(go);
		}
	}
}
