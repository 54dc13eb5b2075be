/*
 * Picks the client classes for outgoing HTTP tracing and hands each one to HttpcExtCV, together
 * with the method set naming what to wrap. Exact class names from HttpcTraceHelper are looked up
 * in a map first. After that, hook_httpc_patterns is scanned in order.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Outgoing HTTP calls: the clients HttpcTraceHelper knows, and hook_httpc_patterns.
 */
public class HttpcASM implements IASM, Opcodes {
	private Map<String, HookingSet> clients = new HashMap<String, HookingSet>();
	private List<HookingSet> patterns = HookingSet.getHookingMethodSet(Configure.getInstance().hook_httpc_patterns);

	public HttpcASM() {
		// getInputStream brackets one exchange: getResponseCode and the header getters go through it
		AsmUtil.add(clients, HttpcTraceHelper.HTTP_URL_CONNECTION, "getInputStream()");
		AsmUtil.add(clients, HttpcTraceHelper.WS_REQUEST, "execute");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(clients.keySet());
		classSet.addClass(patterns);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// A class that is both a known client and matched by a pattern gets only its client set.
		HookingSet mset = clients.get(className);
		if (mset != null)
			return new HttpcExtCV(cv, mset, className);
		// The first pattern whose class part matches wins; later patterns naming the same class
		// add nothing.
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).classMatch.include(className))
				return new HttpcExtCV(cv, patterns.get(i), className);
		}
		return cv;
	}
}
