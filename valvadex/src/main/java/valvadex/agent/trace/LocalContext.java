package valvadex.agent.trace;

import java.net.Socket;

import valvadex.lang.step.SocketStep;

/** What startSocket hands to endSocket for one connect. */
public class LocalContext {
	public final TraceContext context;
	public final SocketStep step;

	public LocalContext(TraceContext context, SocketStep step, Socket socket) {
		this.context = context;
		this.step = step;
	}
}
