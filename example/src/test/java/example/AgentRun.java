/*
 * Prepares a fresh valvadex.home with a valvadex.conf, starts the collector process and then the
 * application, and blocks until both report ready. Daemon threads copy the output of every process
 * into one shared list and wake waiters. waitFor scans that list from an index, and mark()
 * supplies the index, so a test can wait only for lines after a given step. close() destroys both
 * processes.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Runs the collector stand-in and the example application with the agent jar attached, as the
 * README does, with a valvadex.conf of the given lines in a fresh valvadex.home.
 */
public class AgentRun implements AutoCloseable {
	/**
	 * The parent of the working directory, so the tests must run from their module directory for
	 * the agent and stub jars to be found.
	 */
	static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();
	static final String AGENT = new File(ROOT, "agent/target/valvadex.agent.jar").getPath();

	/**
	 * Both ports are picked when the instance is built, before either process starts.
	 */
	public final int port = freePort();
	public final int collectorPort = freePort();
	public final File home;
	/**
	 * Lines from every process, interleaved in arrival order, guarded by the list's own monitor.
	 */
	private final List<String> lines = new ArrayList<String>();
	private final Process collector;
	private final Process app;
	private final PrintWriter console;

	public AgentRun(String... conf) throws Exception {
		this(new String[] { "example.ExampleApp" }, conf);
	}

	public AgentRun(String[] app, String... conf) throws Exception {
		this(false, app, conf);
	}

	/**
	 * app: the application's JVM options, then its main class (which prints "example listening").
	 * attach: the application starts without the agent, which is then loaded with jcmd from a copy
	 * beside valvadex.conf.
	 */
	public AgentRun(boolean attach, String[] app, String... conf) throws Exception {
		home = Files.createTempDirectory("valvadex-home").toFile();
		try (PrintWriter w = new PrintWriter(new FileWriter(new File(home, "valvadex.conf")))) {
			w.println("valvadex.server.port=" + collectorPort);
			w.println("_enable_boot_scan=false");
			for (String c : conf)
				w.println(c);
		}
		collector = start(lines, "java", "-cp", new File(ROOT, "stubs/target/valvadex-stubs.jar") + File.pathSeparator + AGENT,
				"collector.Collector", "" + collectorPort);
		// Autoflush makes each send() reach the collector at once.
		console = new PrintWriter(collector.getOutputStream(), true);
		// Until now only the collector writes into lines, so this waits for the collector's own
		// ready line.
		waitFor("listening on", 20000);
		List<String> cmd = new ArrayList<String>(Arrays.asList("java"));
		if (!attach)
			cmd.addAll(Arrays.asList("-javaagent:" + AGENT, "-Dvalvadex.home=" + home));
		// All but the last element of app are JVM options; for {"-Dvalvadex.play2=2.4",
		// "example.PlayApp"}, the first is an option and the second the main class.
		cmd.addAll(Arrays.asList(app).subList(0, app.length - 1));
		String cp = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + "target/lib/*"
				+ File.pathSeparator + "target/test-lib/*";
		// The classpath entries are relative to the working directory, and the port is the
		// application's first argument.
		cmd.addAll(Arrays.asList("-cp", cp, app[app.length - 1], "" + port));
		this.app = start(lines, cmd.toArray(new String[0]));
		if (attach) {
			waitFor("example listening", 60000);
			File jar = new File(home, "valvadex.agent.jar");
			Files.copy(new File(AGENT).toPath(), jar.toPath());
			// Process.pid is called by reflection; a runtime without that method makes this throw.
			Object pid = Process.class.getMethod("pid").invoke(this.app);
			// jcmd loads the copied jar into the running JVM; waitFor() blocks until jcmd exits.
			start(lines, new File(System.getProperty("java.home"), "bin/jcmd").getPath(), "" + pid, "JVMTI.agent_load",
					jar.getPath()).waitFor();
		}
		// Both waits start at index 0, so lines printed earlier in startup also count.
		waitFor("login ", 60000);
		waitFor("example listening", 60000);
	}

	private static Process start(final List<String> into, String... cmd) throws Exception {
		// Standard error merged into standard output, so a single reader sees both.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread t = new Thread() {
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
					// Reads until the process closes its output; any read error simply ends the
					// thread.
					for (String line; (line = r.readLine()) != null;) {
						synchronized (into) {
							into.add(line);
							// Wakes every waitFor blocked on the list.
							into.notifyAll();
						}
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so it never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
		return p;
	}

	static int freePort() {
		// Port 0 lets the system choose a free port, which is released when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			// The whole body is read at once through the \A delimiter and trimmed, giving for
			// example "200 hello".
			return con.getResponseCode() + " " + (s.hasNext() ? s.next().trim() : "");
		}
	}

	/** The collector's console, as a user types at it. */
	public void send(String command) {
		console.println(command);
	}

	/** The first output line (collector or application) at or after line `from` matching regex. */
	public String waitFor(String regex, long timeoutMs, int from) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lines) {
			// Each line from `from` on is checked once; when the scan catches up with the list, it
			// waits for more.
			for (int i = from;; i++) {
				while (i >= lines.size()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new AssertionError("no line matching " + regex + " in:\n" + String.join("\n", lines));
					// wait() releases the monitor so the reader threads can append; after any
					// wake-up, the loop works out the time left again.
					lines.wait(left);
				}
				if (p.matcher(lines.get(i)).find())
					return lines.get(i);
			}
		}
	}

	public String waitFor(String regex, long timeoutMs) throws InterruptedException {
		// Starting at 0 matches any line since startup, including lines from earlier steps.
		return waitFor(regex, timeoutMs, 0);
	}

	/** The number of lines so far, to wait only for what comes after. */
	public int mark() {
		synchronized (lines) {
			return lines.size();
		}
	}

	@Override
	public void close() {
		// destroy() asks both processes to end and does not wait for them.
		app.destroy();
		collector.destroy();
	}
}
