package valvadex.agent.proxy;

/**
 * An HTTP client request of the host application, read through the host's own classes by an
 * extra part (valvadex.xtra.httpc). Each member takes the client's request or response object.
 */
public interface IHttpClient {
	String getURI(Object req);

	String getHost(Object req);

	int getPort(Object req);

	void addHeader(Object req, String key, String value);

	String getHeader(Object req, String key);

	int getStatus(Object res);

	String getStatusReason(Object res);
}
