/*
 * Runs an embedded Tomcat with one servlet mapped to every path, backed by an in-memory H2
 * database through a Hikari pool. main must run first, because it sets the port and the database
 * that the handlers use. doGet picks a branch by request URI, and the branches share the static
 * pool, the two-thread executor and the port. Any checked exception from a branch is wrapped, so
 * the container answers 500.
 */
package example;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.zaxxer.hikari.HikariDataSource;

import valvadex.TRACE;

/**
 * A small servlet application for trying the agent: java -javaagent:... example.ExampleApp [port].
 */
public class ExampleApp extends HttpServlet {
	/**
	 * call() reads this to reach the application itself, and /file uses it in its output file
	 * name.
	 */
	static int port;
	static HikariDataSource db = new HikariDataSource();
	/**
	 * /async, /dup and /trace hand work to these two threads and block until it is done.
	 */
	static ExecutorService pool = Executors.newFixedThreadPool(2);

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// DB_CLOSE_DELAY=-1 keeps the in-memory database, and its table, alive after the last
		// connection closes, as the one below does.
		db.setJdbcUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		db.setMaximumPoolSize(4);
		try (Connection c = db.getConnection()) {
			c.createStatement().execute("create table if not exists item(id int primary key, name varchar(40))");
		}
		Tomcat tomcat = new Tomcat();
		// A base directory per port keeps two instances on different ports out of each other's
		// work files.
		tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/example-tomcat." + port);
		tomcat.setPort(port);
		// getConnector() makes sure a connector on the port set above exists before start().
		tomcat.getConnector();
		// The empty path makes this the root context, so request URIs below carry no context
		// prefix.
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "example", new ExampleApp());
		ctx.addServletMappingDecoded("/*", "example");
		tomcat.start();
		System.out.println("example listening on " + port);
		// Blocks the main thread until the server shuts down.
		tomcat.getServer().await();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// The request URI leaves out the query string, so /sql?name=x lands in the /sql branch.
		String path = req.getRequestURI();
		String out;
		try {
			if (path.equals("/sql")) {
				out = sql(req.getParameter("name"), req.getParameter("fail") != null);
			} else if (path.equals("/call")) {
				out = call(req.getParameter("path") == null ? "/hello" : req.getParameter("path"));
			} else if (path.equals("/forward")) {
				// the servlet entered again on the same thread (recursive_max)
				req.getRequestDispatcher(req.getParameter("path") == null ? "/hello" : req.getParameter("path")).forward(req, res);
				// forward() has already written the response, so nothing is printed after it.
				return;
			} else if (path.equals("/error")) {
				throw new IllegalStateException("example failure");
			} else if (path.equals("/slow")) {
				Thread.sleep(Long.parseLong(req.getParameter("ms") == null ? "3000" : req.getParameter("ms")));
				out = "slept";
			} else if (path.equals("/async")) {
				// Without ?run, Task(false) returns sql()'s text; with it, Job runs sql() and the
				// Future yields the fixed "ran".
				Future<String> f = req.getParameter("run") == null ? pool.submit(new Task(false)) : pool.submit(new Job(), "ran");
				// get() waits on the pool thread; a failure there arrives as an ExecutionException
				// and is wrapped below.
				out = f.get();
			} else if (path.equals("/thread")) {
				Thread t = new Thread(new Runnable() {
					public void run() {
					}
				}, "example-worker");
				t.start();
				out = "started " + t.getName();
			} else if (path.equals("/file")) {
				try (InputStream in = new FileInputStream(new java.io.File("pom.xml"));
						OutputStream o = new FileOutputStream(new java.io.File(System.getProperty("java.io.tmpdir"), "example-file." + port))) {
					// available() reports how many bytes can be read without blocking; the
					// relative pom.xml resolves against the working directory.
					out = "read " + in.available();
					o.write(out.getBytes());
				}
			} else if (path.equals("/method")) {
				out = "sum " + new Calculator("example").add(2, 3);
			} else if (path.equals("/jsp")) {
				new Page()._jspService(req, res);
				return;
			} else if (path.equals("/open")) {
				// left open unless ?close; an unclosed one is reported at a later open once collected
				Resource r = Resource.open();
				if (req.getParameter("close") != null)
					r.close();
				System.gc();
				out = "opened";
			} else if (path.equals("/run")) {
				// a Callable named by ?class=, such as the tests' example.ItemController
				out = String.valueOf(((Callable<?>) Class.forName(req.getParameter("class")).newInstance()).call());
			} else if (path.equals("/trace")) {
				out = trace();
			} else if (path.equals("/leak")) {
				db.getConnection();
				out = "leaked a connection";
			} else if (path.equals("/gc")) {
				System.gc(); // the agent reports a connection dropped without close() once it is collected
				out = "gc";
			} else if (path.equals("/dup")) {
				open();
				out = pool.submit(new Task(true)).get();
			} else {
				out = "hello";
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged, and checked ones are wrapped, so doGet
			// keeps its IOException-only signature.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Only branches that set out reach this point; /forward and /jsp have already returned.
		res.setContentType("text/plain");
		res.getWriter().println(out);
	}

	static Connection shared;

	/** A connection holder that hands one connection to every thread that asks (a bug to find). */
	static synchronized Connection open() throws Exception {
		if (shared == null)
			shared = db.getConnection();
		return shared;
	}

	static String sql(String name, boolean fail) throws Exception {
		try (Connection c = db.getConnection()) {
			// The id is the nanosecond clock modulo 100000; for example, 123456789 gives 56789.
			int id = (int) (System.nanoTime() % 100000);
			PreparedStatement ps = c.prepareStatement("insert into item(id, name) values(?, ?)");
			ps.setInt(1, id);
			ps.setString(2, name == null ? "item" : name);
			ps.executeUpdate();
			if (fail)
				ps.executeUpdate(); // the same id again: a primary key violation
			// The new row itself has id <= id, so rows is at least 1 when the insert succeeded.
			PreparedStatement q = c.prepareStatement("select id, name from item where id <= ?");
			q.setInt(1, id);
			int rows = 0;
			try (ResultSet rs = q.executeQuery()) {
				while (rs.next())
					rows++;
			}
			// The JDBC escape calls the database's abs on -id, so the out parameter holds the id's
			// absolute value.
			CallableStatement cs = c.prepareCall("{? = call abs(?)}");
			cs.registerOutParameter(1, java.sql.Types.INTEGER);
			cs.setInt(2, -id);
			cs.execute();
			return "rows " + rows + " abs " + cs.getInt(1);
		}
	}

	/** path: one of this application's or a whole URL */
	static String call(String path) throws IOException {
		return "status " + fetch(path.startsWith("/") ? "http://127.0.0.1:" + port + path : path);
	}

	/** A client method of the application's own for hook_httpc_patterns, the whole exchange: URL in, status out. */
	static int fetch(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		int status = con.getResponseCode();
		// Statuses below 400 use the body stream and others the error stream, which can be null;
		// either one is closed unread.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		if (in != null)
			in.close();
		return status;
	}

	/** TRACE from application code: a step here, then one from a pool thread the transaction is handed to. */
	static String trace() throws Exception {
		TRACE.profile("EXAMPLE-TRACE", "servlet", 0, 1);
		// The object jump() returns is handed to the pool thread, which sets it so its step joins
		// the same transaction.
		final Object ctx = TRACE.jump();
		String out = pool.submit(new java.util.concurrent.Callable<String>() {
			public String call() {
				TRACE.set(ctx);
				TRACE.profile("EXAMPLE-TRACE", "worker", 0, 2);
				TRACE.jump();
				return "traced";
			}
		}).get();
		// After the worker is done, the servlet thread sets the same context again before it
		// returns.
		TRACE.set(ctx);
		return out;
	}

	/**
	 * With dup set, open() runs on a pool thread after /dup has already called it on the servlet
	 * thread, so both threads get the same shared connection.
	 */
	static class Task implements java.util.concurrent.Callable<String> {
		final boolean dup;

		Task(boolean dup) {
			this.dup = dup;
		}

		public String call() throws Exception {
			if (dup) {
				open();
				return "one connection on two threads";
			}
			return sql("async", false);
		}
	}

	/**
	 * run() cannot throw checked exceptions, so sql()'s failure is wrapped, and the caller sees it
	 * through Future.get().
	 */
	static class Job implements Runnable {
		public void run() {
			try {
				sql("runnable", false);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
