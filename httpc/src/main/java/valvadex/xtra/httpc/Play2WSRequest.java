/*
 * Adapts Play WS requests to IHttpClient by casting each untyped request argument to WS.WSRequest
 * to add or read headers and read its URL; host, port, status and reason return null or 0.
 */
package valvadex.xtra.httpc;

import java.util.List;

import play.libs.WS;

import valvadex.agent.proxy.IHttpClient;

public class Play2WSRequest implements IHttpClient {

	public String getHost(Object req) {
		return null;
	}

	public int getPort(Object req) {
		return 0;
	}

	public void addHeader(Object req, String key, String value) {
		try {
			WS.WSRequest r = (WS.WSRequest) req;

			r.addHeader(key, value);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getHeader(Object req, String key) {
		try {
			WS.WSRequest r = (WS.WSRequest) req;

			List<String> l = r.getHeader(key);
			// A missing or empty header list yields null; otherwise only the first value is
			// returned.
			if (l == null || l.size() == 0)
				return null;
			return l.get(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getStatus(Object res) {

		return 0;
	}

	public String getStatusReason(Object res) {
		return null;
	}

	@Override
	public String getURI(Object req) {
		// A failed cast or call is swallowed, so callers get "unknown" rather than null.
		try {
			WS.WSRequest r = (WS.WSRequest) req;
			return r.getUrl();

		} catch (Exception e) {

		}
		return "unknown";
	}
}
