package valvadex.agent.proxy;

import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Logger;

/**
 * Loads valvadex.xtra.play2.Play2Trace from the agent jar's valvadex.xtra.play2.jar, in a loader
 * over the host loader that sees Play. One per host loader; null when the jar is missing.
 */
public class Play2TraceFactory {
	private static final Map<ClassLoader, IPlay2Trace> traces = new WeakHashMap<ClassLoader, IPlay2Trace>();

	public static synchronized IPlay2Trace create(ClassLoader host) {
		if (traces.containsKey(host))
			return traces.get(host);
		IPlay2Trace trace = null;
		try {
			ClassLoader loader = LoaderManager.getLoader("valvadex.xtra.play2.jar", host);
			if (loader != null)
				trace = (IPlay2Trace) Class.forName("valvadex.xtra.play2.Play2Trace", true, loader).newInstance();
		} catch (Throwable t) {
			Logger.println("A135", 10, "play2 trace", t);
		}
		traces.put(host, trace);
		return trace;
	}
}
