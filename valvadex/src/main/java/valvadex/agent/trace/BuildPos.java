/*
 * Adds a stack-position message to the current profile when a traced URL, SQL text or method name
 * contains a configured entry. Each public entry passes its title, start time, text and entry list
 * to pos. pos does nothing without a current context. On the first matching entry it stops
 * checking the others and adds one MessageStep.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

/**
 * profile_position_*: when a URL, SQL or method text contains a configured entry, the caller's
 * stack (agent frames left out, at most profile_position_depth frames) goes into the profile.
 */
public class BuildPos {
	private static Configure conf = Configure.getInstance();

	public static void profileHttpcPos(HttpcStepX step, String url) {
		pos("HTTPC-POSITION", step.start_time, url, conf.profile_position_httpc);
	}

	public static void profileSqlPos(SqlStepX step, String sql) {
		pos("SQL-POSITION", step.start_time, sql, conf.profile_position_sql);
	}

	public static void profileMethodPos(String classMethod) {
		pos("METHOD-POSITION", -1, classMethod, conf.profile_position_method);
	}

	/** start_time -1 takes the context's elapsed time. */
	private static void pos(String title, int startTime, String text, String[] entries) {
		// An empty entry list turns the check off for that kind of text.
		if (text == null || entries.length == 0)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		for (int i = 0; i < entries.length; i++) {
			if (text.indexOf(entries[i]) < 0)
				continue;
			// The fresh Throwable's first frames lie in this class and its agent callers; the
			// filter below drops them, so the kept lines begin in host code.
			StackTraceElement[] stack = new Throwable().getStackTrace();
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (int k = 0; k < stack.length && n < conf.profile_position_depth; k++) {
				if (stack[k].getClassName().startsWith("valvadex."))
					continue;
				sb.append(stack[k]).append('\n');
				n++;
			}
			MessageStep step = new MessageStep();
			// HTTP and SQL pass their own step's start time, so the message lines up with that
			// step; the method case passes -1 and gets the current elapsed time.
			step.start_time = startTime < 0 ? ctx.getElapsedTime() : startTime;
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.desc = sb.toString();
			ctx.profile.add(step);
			// One message per call, even when several entries match.
			return;
		}
	}
}
