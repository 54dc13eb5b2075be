/*
 * Sets two placeholder patterns in the shared configuration and rebuilds the detector with
 * build(true). It then expects normalize to return the matching pattern, or the path unchanged
 * when the text or the segment count differs.
 */
package valvadex.agent.boot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.Configure;

public class ServiceURLPatternDetectorTest {

	@Test
	public void normalizesByConfiguredPatterns() {
		Configure conf = Configure.getInstance();
		conf.reload();
		conf.trace_normalize_enabled = true;
		conf.trace_normalize_urls = "/user/{id}/info, /file/{name}.json";
		try {
			ServiceURLPatternDetector.build(true);
			assertEquals("/user/{id}/info", ServiceURLPatternDetector.normalize("/user/12/info"));
			assertEquals("/file/{name}.json", ServiceURLPatternDetector.normalize("/file/a.json"));
			// no match
			assertEquals("/user/12/edit", ServiceURLPatternDetector.normalize("/user/12/edit"));
			assertEquals("/file/a.xml", ServiceURLPatternDetector.normalize("/file/a.xml"));
			// segment count differs
			assertEquals("/user/12/info/x", ServiceURLPatternDetector.normalize("/user/12/info/x"));
			assertEquals("/user/12", ServiceURLPatternDetector.normalize("/user/12"));
			// The trailing slash alone is enough to break the match.
			assertEquals("/user/12/info/", ServiceURLPatternDetector.normalize("/user/12/info/"));
		} finally {
			// Emptying the patterns and rebuilding keeps them from carrying over to other tests
			// that share the Configure singleton.
			conf.trace_normalize_urls = "";
			ServiceURLPatternDetector.build(true);
		}
	}
}
