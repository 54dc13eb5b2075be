/*
 * Builds one HookingSet for each hook_jsp_patterns entry, each naming _jspService with the servlet
 * descriptor. transform hands a matching class to HttpServiceASM.ServletCV in jsp mode, so the JSP
 * is traced like a service call.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StringUtil;

/**
 * _jspService of the classes that hook_jsp_patterns names ("org.apache.jsp.*_jsp"): a transaction
 * when none is active, else a method step (TraceMain.startJsp / endHttpService).
 */
public class JspServletASM implements IASM, Opcodes {
	private static final String METHOD = "_jspService";
	private static final String DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	private List<HookingSet> target = new ArrayList<HookingSet>();

	public JspServletASM() {
		String[] patterns = StringUtil.tokenizer(Configure.getInstance().hook_jsp_patterns, ",");
		// A null token array leaves target empty, and then no class is hooked.
		for (int i = 0; patterns != null && i < patterns.length; i++) {
			String p = patterns[i].trim();
			// Blank entries, such as the gap in "a,,b", are skipped.
			if (p.length() > 0) {
				HookingSet set = new HookingSet(p.replace('.', '/'));
				set.add(METHOD + DESC);
				target.add(set);
			}
		}
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The first matching set wins; every set names the same method, so later matches would add
		// nothing.
		for (int i = 0; i < target.size(); i++) {
			if (target.get(i).classMatch.include(className))
				return new HttpServiceASM.ServletCV(cv, className, METHOD, DESC, true);
		}
		return cv;
	}
}
