/*
 * Runs one lazily started daemon thread that drains a single queue holding two kinds of work. One
 * kind is class redefinitions queued with a loader, name and bytes; the other is error reports
 * queued as ErrorData. A redefinition loads the class and hands the new bytes to the agent's
 * Instrumentation. A report sends an EventPack when dbc_dup_event_enabled is set and then records
 * the error in StatError. Callers only enqueue, so class loading, redefinition and sending happen
 * on this thread.
 */
package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.EventPack;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread for work that must leave the caller's thread: redefining the JDK classes that
 * load before or outside the normal hook path, and reporting ErrorData.
 */
public class AsyncRunner extends Thread {

	private static AsyncRunner instance;

	/**
	 * The method is synchronized, so concurrent first callers create and start only one thread.
	 * Making it a daemon keeps it from holding the JVM open.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	private static class Hook {
		ClassLoader loader;
		String name;
		byte[] bytes;
	}

	private LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	public void add(ClassLoader loader, String internalName, byte[] bytes) {
		Hook h = new Hook();
		h.loader = loader;
		// Class.forName needs the dotted binary name, so an internal name such as java/lang/Foo
		// becomes java.lang.Foo.
		h.name = internalName.replace('/', '.');
		h.bytes = bytes;
		// The queue is created without a capacity, so offer does not block the application thread
		// that queues the work.
		queue.offer(h);
	}

	public void add(ErrorData data) {
		queue.offer(data);
	}

	public void run() {
		while (true) {
			try {
				Object o = queue.take();
				// Only the two add methods fill the queue, so anything that is not a Hook is
				// ErrorData.
				if (o instanceof Hook) {
					redefine((Hook) o);
				} else {
					report((ErrorData) o);
				}
			} catch (Throwable t) {
				Logger.println("A903", 10, t);
			}
		}
	}

	private void redefine(Hook h) {
		try {
			// forName waits while the class is still being defined on the thread that queued it.
			// The redefinition runs AgentTransformer.transform with classBeingRedefined set.
			Class<?> c = Class.forName(h.name, false, h.loader);
			JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, h.bytes));
			Logger.println("A904", 0, "async hook " + h.name);
		} catch (Throwable t) {
			Logger.println("A905", 0, "async hook " + h.name, t);
		}
	}

	private void report(ErrorData d) {
		String msg = d.error.getMessage();
		if (Configure.getInstance().dbc_dup_event_enabled) {
			EventPack e = new EventPack();
			e.title = d.error.getClass().getSimpleName();
			e.level = 20;
			// With fullstack the message is followed by one tab-indented line per frame, for
			// example "timeout" then "\tat a.B.c(B.java:10)".
			e.message = d.fullstack ? msg + "\n" + stack(d.error) : msg;
			e.attr.put("dbc", Integer.toString(d.dbc));
			e.attr.put("service", Integer.toString(d.service));
			DataPackSender.send(e);
		}
		StatError.getInstance().addError(d.error, msg, d.service, d.steps, (byte) 2, d.dbc);
	}

	private static String stack(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : t.getStackTrace()) {
			sb.append("\tat ").append(e).append('\n');
		}
		return sb.toString();
	}
}
