/*
 * Starts the application with settings that make each event fire quickly. It then triggers each
 * event in turn: it appends to the watched log and gc files, forwards into the servlet, and drops
 * a shutdown file named by the pid. It compiles two plugins into home/plugin, and recompiles one
 * to check the reload. Finally it polls for the heap action's output and checks it against the
 * heap figure in the event message.
 */
package example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * With low thresholds the agent sends its events: heap (and runs its action), a watched log line,
 * a gc log line, a forward into the servlet, a silent shutdown; plugins compiled into
 * valvadex.home/plugin add a counter figure and read the pool, and are reloaded when changed.
 */
public class EventsJobTest {
	static void write(File f, String text) throws Exception {
		// The file is opened for appending, so the watchers see new lines added to the end.
		try (FileWriter w = new FileWriter(f, true)) {
			w.write(text);
		}
	}

	static String group(String regex, String line) {
		Matcher m = Pattern.compile(regex).matcher(line);
		// find()'s result goes unchecked, so a line without a match makes group() throw.
		m.find();
		return m.group(1);
	}

	static void plugin(File home, String name, String body) throws Exception {
		File src = new File(home, name + ".java"), dir = new File(home, "plugin");
		// Deleting first keeps write()'s append from adding to an earlier version of the source.
		src.delete();
		// body supplies the parameter list and the statements, and "}}" closes the method and the
		// class; ExtraCounter becomes public class ExtraCounter { public void
		// process(valvadex.lang.pack.CounterPack1 p) { p.custom.put("extra", 1L);}}.
		write(src, "public class " + name + " { public void process(" + body + "}}");
		dir.mkdirs();
		// Compiles against the agent jar into the plugin directory; 0 is the compiler's success
		// code.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", AgentRun.AGENT, "-d", dir.getPath(), src.getPath()));
	}

	@Test
	public void eventsAndPluginsReachTheCollector() throws Exception {
		File dir = Files.createTempDirectory("events").toFile();
		File log = new File(dir, "app.log"), gc = new File(dir, "gc.log"), script = new File(dir, "action.sh"), out = new File(dir, "action.out");
		// This line is already in the file when the agent starts.
		write(log, "ERROR before the watch\n");
		write(gc, "");
		// The script writes its first argument to out, which the last assertion compares with the
		// heap percentage.
		write(script, "echo \"$1\" > " + out + "\n");
		try (AgentRun run = new AgentRun("heap_event_enabled=true", "heap_event_percent=1", "heap_event_duration=0",
				"heap_event_action=sh " + script, "recursive_max=0", "plugin_reload_interval=3000",
				"custom_pool_classes=com.zaxxer.hikari.pool.HikariPool:mypool", "watchlog_enabled=true",
				"watchlog.app.enabled=true", "watchlog.app.file=" + log, "watchlog.app.words=ERROR",
				"watchlog.app.message=app failed", "gclog_enabled=true", "gclog_file=" + gc)) {
			String heap = run.waitFor("title=HIGH_HEAP_MEM_USAGE, message=Too high heap usage ([0-9.]+)%", 30000);
			// The pid names the shutdown file written further on.
			String pid = group("pid=(\\d+)", run.waitFor("CounterPack1 .*pid=\\d+", 30000));
			// by the next tick the watches have taken where the files end
			run.waitFor("CounterPack1 ", 30000, run.mark());
			write(log, "fine\nERROR disk gone\n");
			write(gc, "[Full GC (System) 10M->5M]\n");
			run.waitFor("EventPack .*title=app\\(ERROR\\), message=app failed", 30000);
			run.waitFor("LogPack .*id=1001, content=\\[Full GC", 30000);

			run.get("/forward?path=/hello");
			run.waitFor("title=TOO_MANY_RECURSIVE_EXEC, message=.*/forward", 30000);

			// An empty file named <pid>.shutdown in the agent's home.
			write(new File(run.home, pid + ".shutdown"), "");
			run.waitFor("EventPack .*title=SILENT_SHUTDOWN", 30000);

			plugin(run.home, "ExtraCounter", "valvadex.lang.pack.CounterPack1 p) { p.custom.put(\"extra\", 1L);");
			plugin(run.home, "CustomPool", "String id, Object pool, valvadex.agent.plugin.WrDBPoolResult r) {"
					+ " r.active = pool.getClass().getName().equals(\"com.zaxxer.hikari.pool.HikariPool\") ? 7 : 0;");
			run.waitFor("CounterPack1 .*custom=\\{extra=1\\}", 30000);
			// The hash the agent gave the pool name from custom_pool_classes, needed to find its
			// active count.
			String hash = group("hash=(-?\\d+), text=mypool", run.waitFor("TextPack .*text=mypool", 30000));
			run.waitFor("CounterPack1 .*db_num_active=\\{[^}]*" + hash + "=7", 30000);
			// Recompiling with 2L has to show up within plugin_reload_interval, which checks that
			// a changed plugin is reloaded.
			plugin(run.home, "ExtraCounter", "valvadex.lang.pack.CounterPack1 p) { p.custom.put(\"extra\", 2L);");
			run.waitFor("CounterPack1 .*custom=\\{extra=2\\}", 30000);

			String figure = group("usage ([0-9.]+)%", heap);
			// Polls every 200 ms, for up to 20 seconds, until the action has written a non-empty
			// file.
			for (long end = System.currentTimeMillis() + 20000; !out.exists() || out.length() == 0;) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("heap_event_action did not run");
				Thread.sleep(200);
			}
			// trim() drops the newline that echo adds.
			assertEquals(figure, new String(Files.readAllBytes(out.toPath())).trim());
		}
	}
}
