/*
 * Runs the example app under the agent with the sample configuration, then follows log lines to
 * check what one /sql request produces and how faults show up. Hashes of text records are read
 * first and plugged into later patterns, tying each step and profile to its SQL, connection URL
 * and service. Later sections mark the log first, so output from earlier requests cannot satisfy
 * their waits.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * With the sample valvadex.conf, the SQL of a request becomes SqlStepX steps of its profile, the
 * Hikari pool's counts reach the counters, and a leaked or shared connection is reported.
 */
public class SqlJobTest {
	/**
	 * Returns the first hash=<number> in line, sign included, so "TextPack{type=2, hash=-42,
	 * text=x}" gives "-42"; a line without one fails the test, with the line as the message.
	 */
	static String hash(String line) {
		Matcher m = Pattern.compile("hash=(-?\\d+)").matcher(line);
		assertTrue(line, m.find());
		return m.group(1);
	}

	@Test
	public void sqlStepsPoolCountsAndConnectionFaults() throws Exception {
		List<String> conf = new ArrayList<String>();
		// Every line of valvadex.conf except those starting with valvadex.server. becomes an
		// AgentRun setting.
		for (String line : Files.readAllLines(Paths.get("valvadex.conf")))
			if (line.startsWith("valvadex.server.") == false)
				conf.add(line);
		try (AgentRun run = new AgentRun(conf.toArray(new String[0]))) {
			assertTrue(run.get("/sql").startsWith("200 rows"));
			String insert = hash(run.waitFor("TextPack .*type=2, hash=-?\\d+, text=insert into item", 20000));
			String dbc = hash(run.waitFor("TextPack .*type=7, hash=-?\\d+, text=jdbc:h2:mem:example", 20000));
			String url = hash(run.waitFor("TextPack .*type=1, hash=-?\\d+, text=/sql}", 20000));
			// The /sql profile must count three SQL calls and one fetch, with no error.
			run.waitFor("ProfilePack .*service=" + url + ", .*status=200, error=0, .*sqlCount=3, sqlTime=\\d+, sqlFetchCount=1", 20000);
			run.waitFor("MessageStep.*index=0, .*hash=" + hash(run.waitFor("text=OPEN-DBC ", 20000)), 20000);
			run.waitFor("SqlStepX.*hash=" + insert + ", dbc=" + dbc + ", error=0, xtype=1, p1=0x[0-9a-f]+, .*updated=1,", 20000);
			run.waitFor("SqlStepX.*dbc=" + dbc + ", error=0, xtype=1, .*fetch=1,", 20000);
			run.waitFor("SqlStepX.*dbc=" + dbc + ", error=0, xtype=2,", 20000);
			String pool = hash(run.waitFor("TextPack .*type=7, hash=-?\\d+, text=HikariPool", 20000));
			run.waitFor("CounterPack1 .*sql_count=3, sql_error=0, sql_fetch_count=1, sql_time=\\d+", 20000);
			run.waitFor("CounterPack1 .*db_num_active=\\{" + pool + "=\\d+}, db_num_idle=\\{" + pool + "=[1-9]", 20000);

			int from = run.mark();
			assertEquals(500, Integer.parseInt(run.get("/sql?fail=1").substring(0, 3)));
			// Cuts the matched line down to the number after error=, so the failing insert step
			// below is checked against that same value.
			String error = run.waitFor("ProfilePack .*service=" + url + ", .*status=500, error=-?\\d+", 20000, from)
					.replaceAll(".*status=500, error=(-?\\d+).*", "$1");
			run.waitFor("SqlStepX.*hash=" + insert + ", dbc=" + dbc + ", error=" + error + ",", 20000, from);

			// The leak report is waited for only after /leak and /gc have both run, with 30
			// seconds allowed.
			from = run.mark();
			run.get("/leak");
			run.get("/gc");
			String leak = hash(run.waitFor("TextPack .*type=1, hash=-?\\d+, text=/leak}", 20000, from));
			run.waitFor("TextPack .*text=valvadex.error.CONNECTION_NOT_CLOSE", 30000, from);
			run.waitFor("ErrorSnapPack1 .*service=" + leak + ", hash=" + dbc + ", .*type=2", 30000, from);

			assertEquals("200 one connection on two threads", run.get("/dup"));
			run.waitFor("EventPack .*title=CONNECTION_DUP_ALLOC", 20000);
		}
	}
}
