/*
 * Checks the agent end to end against the collector. One test uses -javaagent at startup and
 * changes the config while the application runs; another loads the agent with jcmd and checks that
 * a request's profile arrives. The last starts two agent classes from a copy of the jar and reads
 * their first matching output line.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The agent attached to the example application, at its start or later with jcmd, reports to the
 * collector stand-in, and a change to valvadex.conf is applied without a restart. ResMon and
 * VirtualTest start from the agent jar.
 */
public class AttachJobTest {
	@Test
	public void reportsBootTextsAndCounters() throws Exception {
		try (AgentRun run = new AgentRun()) {
			// premain is expected because the agent came in through -javaagent.
			run.waitFor("ParamPack .*valvadex.boot.start=premain", 10000);
			run.waitFor("TextPack .*type=13, hash=-?\\d+, text=JA-", 10000);
			String counter = run.waitFor("CounterPack1 .*heap_use=[1-9]", 20000);
			assertTrue(counter, counter.matches(".*thread_total=[1-9].*"));

			// The second FileWriter argument appends, so the earlier settings stay and the agent
			// sees only the new line.
			try (FileWriter w = new FileWriter(new File(run.home, "valvadex.conf"), true)) {
				w.write("counter_enabled=false\n");
			}
			// run.mark() is taken before the wait, so counter packs sent before the change cannot
			// match.
			run.waitFor("CounterPack1 .*heap_use=0,", 30000, run.mark());
		}
	}

	@Test
	public void loadsIntoARunningApplication() throws Exception {
		try (AgentRun run = new AgentRun(true, new String[] { "example.ExampleApp" })) {
			run.waitFor("ParamPack .*valvadex.boot.start=agentmain", 10000);
			run.get("/hello");
			String hello = run.waitFor("TextPack .*type=1, hash=-?\\d+, text=/hello\\}", 30000);
			// The hash is taken from the TextPack for /hello, and the ProfilePack must carry it as
			// its service.
			run.waitFor("ProfilePack .*service=" + hello.replaceAll(".*hash=(-?\\d+), text=.*", "$1") + ",", 30000);
		}
	}

	@Test(timeout = 60000)
	public void resMonAndVirtualTestPrint() throws Exception {
		File dir = Files.createTempDirectory("valvadex-resmon").toFile();
		File jar = new File(dir, "valvadex.agent.jar");
		Files.copy(new File(AgentRun.AGENT).toPath(), jar.toPath());
		Files.write(new File(dir, "valvadex.conf").toPath(), "sigar_enabled=false\n".getBytes());
		// The expected line is a clock time followed by four tab-separated numbers.
		firstLine("\\d\\d:\\d\\d:\\d\\d [\\d.]+\t[\\d.]+\t[\\d.]+\t[\\d.]+", "java", "-cp", jar.getPath(),
				"valvadex.agent.test.ResMon");
		firstLine("VirtualCountPack\\{.*vtype=vtest.*", "java", "-javaagent:" + AgentRun.AGENT, "-Dvalvadex.home=" + dir,
				"-cp", AgentRun.AGENT, "valvadex.agent.counter.VirtualTest");
	}

	/** The first line of the command's output that matches regex. */
	private static String firstLine(String regex, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = r.readLine()) != null;) {
				// matches() needs the whole line; reading stops at the first match or at end of
				// output, and the finally block destroys the process in both cases.
				if (line.matches(regex))
					return line;
			}
			throw new AssertionError("no line matching " + regex);
		} finally {
			p.destroy();
		}
	}
}
