package example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The hooks that settings name: a method step, a service's own transaction, captured arguments and
 * return values, a method statistic, a client method named as an outgoing call, a Spring-style
 * controller and a hook setting changed while the application runs.
 */
public class HooksJobTest {
	@Test
	public void hookSettingsShowAtTheCollector() throws Exception {
		try (AgentRun run = new AgentRun("hook_service_patterns=example.ExampleApp$Task.call",
				"hook_method_patterns=example.ExampleApp.sql", "hook_method_stat_patterns=example.ExampleApp.sql",
				"hook_args_patterns=example.ExampleApp.sql", "hook_return_patterns=example.ExampleApp.sql",
				"hook_httpc_patterns=example.ExampleApp.fetch", "profile_basetime=0")) {
			// the pool thread's Task.call is a transaction of its own, with sql() as a step
			run.get("/async");
			String svc = hash(run.waitFor("text=example\\.ExampleApp\\$Task\\.call\\}", 20000));
			String sql = hash(run.waitFor("type=3, hash=-?\\d+, text=example\\.ExampleApp\\.sql\\(", 20000));
			run.waitFor("ProfilePack .*service=" + svc + ",", 20000);
			run.waitFor("MessageStep\\{.*hash=" + sql + ", time=", 20000);
			run.waitFor("^async$", 20000);
			run.waitFor("^rows \\d+ abs \\d+\\}$", 20000);

			// the exception handed to an @ExceptionHandler is the transaction's error
			assertEquals("200 handled no such item", run.get("/run?class=example.ItemController"));
			run.waitFor("ErrorSnapPack1 .*stack=java\\.lang\\.IllegalStateException: no such item", 20000);

			// the named client method is the call, once, even when HttpURLConnection inside it is hooked
			run.get("/call?path=/hello");
			run.waitFor("async hook sun.net.www.protocol.http.HttpURLConnection", 30000);
			int from = run.mark();
			run.get("/call?path=/hello");
			run.waitFor("HttpcStepX.*, status=0, error=0", 20000, from);
			run.waitFor("TxRecord.*httpcCount=1, ", 20000, from);

			run.send("mstat");
			run.waitFor("\\texample\\.ExampleApp\\.sql\\(Ljava/lang/String;Z\\)Ljava/lang/String;\\t1\\t0\\t", 20000);

			// Calculator is loaded after the change
			try (FileWriter w = new FileWriter(new File(run.home, "valvadex.conf"), true)) {
				w.write("hook_args_patterns=example.Calculator.add\n");
			}
			for (int i = 0; !run.waitFor("^  hook_args_patterns\\t", 20000, sendConfig(run)).contains("Calculator"); i++) {
				if (i > 30)
					throw new AssertionError("hook_args_patterns not reloaded");
				Thread.sleep(1000);
			}
			from = run.mark();
			assertEquals("200 sum 5", run.get("/method"));
			run.waitFor("desc=example\\.Calculator\\.add$", 20000, from);

			// the controller's @RequestMapping paths name the transactions within two counter ticks
			from = run.mark();
			for (int i = 0;; i++) {
				run.get("/items/" + i);
				try {
					run.waitFor("text=/items/\\{id\\}\\}", 3000, from);
					break;
				} catch (AssertionError e) {
					if (i > 10)
						throw e;
				}
			}
		}
	}

	private static int sendConfig(AgentRun run) {
		int from = run.mark();
		run.send("config");
		return from;
	}

	private static String hash(String textPack) {
		return textPack.replaceAll(".*hash=(-?\\d+), text=.*", "$1");
	}
}
