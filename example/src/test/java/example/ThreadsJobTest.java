package example;

import static org.junit.Assert.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Work that leaves the request thread and the stacks of active work: a Thread.start and a Runnable
 * run on the pool land in the request's profile; a slow request's stacks are sampled (its own and
 * its thread's by name), a thread dump is written, the request is stopped and kept as blocking.
 */
public class ThreadsJobTest {
	private static String group(String line, String regex) {
		Matcher m = Pattern.compile(regex).matcher(line);
		m.find();
		return m.group(1);
	}

	@Test
	public void reportsHandOffsStacksDumpsBlockingAndKill() throws Exception {
		try (final AgentRun run = new AgentRun("trace_thread_start_enabled=true", "hook_runnable_prefix=example.ExampleApp$J",
				"hook_jdbc_pstmt_classes=org.h2.jdbc.JdbcPreparedStatement", "profile_sql_param_enabled=true",
				"active_stack_second=2", "async_stack_enabled=true", "async_thread_prefix=http-nio-", "thread_dump_actx=1",
				"blocking_detect_enabled=true", "blocking_detect_time=2000", "auto_thread_kill_elapsed=5000")) {
			assertEquals("200 started example-worker", run.get("/thread"));
			String start = group(run.waitFor("text=THREAD-START}", 20000), "hash=(-?\\d+)");
			run.waitFor("MessageStep\\{.*hash=" + start + ", .*desc=example-worker}", 20000);

			assertEquals("200 ran", run.get("/async?run=1"));
			String task = group(run.waitFor("text=TaskThread}", 20000), "hash=(-?\\d+)");
			run.waitFor("MessageStep\\{.*hash=" + task + ", .*desc=pool-1-thread-", 20000);
			// the pool thread's insert of 'runnable' is a step of the request's profile
			run.waitFor("SqlStepX\\{.*p1=0x[0-9a-f]*2772756e6e61626c6527", 20000);

			int from = run.mark();
			new Thread() {
				public void run() {
					try {
						run.get("/slow?ms=30000");
					} catch (Exception e) {
					}
				}
			}.start();
			String doGet = group(run.waitFor("TextRec\\{type=9, .*text=[^}]*example\\.ExampleApp\\.doGet\\(", 20000, from),
					"hash=(-?\\d+)");
			String inStack = "callstack=\\[[^\\]]*[\\[ ]" + doGet + "[,\\]]";
			run.waitFor("ActiveStackPack1\\{.*profile_seq=-?[1-9]\\d*, .*" + inStack, 20000, from);
			// the same thread sampled by name, with no transaction
			run.waitFor("ActiveStackPack1\\{.*profile_seq=0, .*" + inStack, 20000, from);

			run.waitFor("\\[THREAD-KILL\\] auto thread killed url=/slow", 30000, from);
			run.waitFor("    ActiveStackStep\\{", 20000, from);
			int at = run.mark();
			run.send("blocking");
			run.waitFor("^\\s+-?\\d+\t/slow\t\\d+\t[1-9]\\d{3,}", 20000, at);
			// the dump was written at the counter tick before the one that stopped the request
			run.send("dumps");
			String dump = group(run.waitFor("^\\s+valvadex-.*\\.wdmp = [1-9]", 20000, at), "(valvadex-\\S+)");
			run.send("dump " + dump);
			run.waitFor("answer #\\d+ dump: pcode=", 20000, at);
		}
	}
}
