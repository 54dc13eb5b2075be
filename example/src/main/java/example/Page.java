/*
 * Offers a _jspService method with a compiled JSP's signature, which writes "page" as plain text.
 */
package example;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shaped like a compiled JSP, for hook_jsp_patterns.
 */
public class Page {
	public void _jspService(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain");
		res.getWriter().println("page");
	}
}
