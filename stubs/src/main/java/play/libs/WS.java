// Stands in for Play 2.2's WS client API (play.libs.WS), which no registry serves.
package play.libs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WS {
	interface Handler {
		void onThrowable(Throwable t);
	}

	public static WSRequest url(String url) {
		return new WSRequest(url);
	}

	public static class WSRequest {
		private final String url;
		private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
		/** What the handler got when the last execute failed. */
		public Throwable failure;

		WSRequest(String url) {
			this.url = url;
		}

		public WSRequest addHeader(String name, String value) {
			List<String> values = headers.get(name);
			if (values == null)
				headers.put(name, values = new ArrayList<String>());
			values.add(value);
			return this;
		}

		public List<String> getHeader(String name) {
			return headers.get(name);
		}

		public String getUrl() {
			return url;
		}

		/** A GET with the added headers: the status code, or -1 once onThrowable has the failure. */
		public int execute() {
			Handler handler = new Handler() { // WS$WSRequest$1
				public void onThrowable(Throwable t) {
					failure = t;
				}
			};
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				for (Map.Entry<String, List<String>> e : headers.entrySet()) {
					for (String v : e.getValue())
						conn.addRequestProperty(e.getKey(), v);
				}
				return conn.getResponseCode();
			} catch (Throwable t) {
				handler.onThrowable(t);
				return -1;
			}
		}
	}
}
