/*
 * Starts a Play server whose router is this partial function: isDefinedAt accepts exactly five
 * paths and apply builds a fresh handler for each matching request. /java and /slow get a
 * JavaAction that wraps the static hello() and its annotations. /scala, /error and /ws get a Scala
 * Action whose body reads flags taken from the request header before the body runs. main expects
 * the port as its first argument.
 */
package example;

import play.api.inject.NewInstanceInjector$;
import play.api.mvc.Action$;
import play.api.mvc.AnyContent;
import play.api.mvc.BodyParser;
import play.api.mvc.Handler;
import play.api.mvc.Request;
import play.api.mvc.RequestHeader;
import play.api.routing.Router$;
import play.core.j.JavaAction;
import play.core.j.JavaActionAnnotations;
import play.core.j.JavaHandlerComponents;
import play.http.DefaultHttpRequestHandler;
import play.libs.F;
import play.libs.WS;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.server.Server;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractPartialFunction;

/**
 * A Play 2.4 application: /java is a Java action (play.mvc.Action, as a routed Java controller
 * method is), /slow?ms= one answering after ms, /scala a Scala action (play.api.mvc.Action), /error
 * a Scala action that throws, /ws?url= a Scala action calling url through play.libs.WS.
 */
public class PlayApp extends AbstractPartialFunction<RequestHeader, Handler> {

	public static void main(String[] args) throws Exception {
		// Router.from turns the partial function into routes; Integer.parseInt(args[0]) fails when
		// no port is given.
		Server.forRouter(Router$.MODULE$.from(new PlayApp()), Integer.parseInt(args[0]));
		System.out.println("play example listening on " + args[0]);
	}

	public static Result hello() {
		return Results.ok("hello from a Java action");
	}

	@Override
	public boolean isDefinedAt(RequestHeader req) {
		// matches() needs the whole path to fit, so /javax or /java/1 is not defined here.
		return req.path().matches("/(java|slow|scala|error|ws)");
	}

	@Override
	public Handler apply(RequestHeader req) {
		if (req.path().equals("/java"))
			return javaAction(0);
		if (req.path().equals("/slow"))
			return javaAction(Long.parseLong(req.getQueryString("ms").get()));
		// Both values are read from the header outside the body so the anonymous function can
		// capture them as final locals.
		final boolean error = req.path().equals("/error");
		final String ws = req.path().equals("/ws") ? req.getQueryString("url").get() : null;
		return Action$.MODULE$.apply(new AbstractFunction1<Request<AnyContent>, play.api.mvc.Result>() {
			public play.api.mvc.Result apply(Request<AnyContent> r) {
				if (error)
					throw new IllegalStateException("play example error");
				if (ws != null)
					return Results.ok("status " + WS.url(ws).addHeader("X-Example", "ws").execute()).toScala();
				return Results.ok("hello from a Scala action").toScala();
			}
		});
	}

	private static JavaAction javaAction(final long ms) {
		final JavaActionAnnotations ann;
		try {
			// The annotations come from hello() by reflection; a missing method becomes an
			// unchecked exception.
			ann = new JavaActionAnnotations(PlayApp.class, PlayApp.class.getMethod("hello"));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		return new JavaAction(new JavaHandlerComponents(NewInstanceInjector$.MODULE$, new DefaultHttpRequestHandler())) {
			public F.Promise<Result> invocation() {
				// hello() runs at once either way: with ms 0 the promise is already complete,
				// otherwise F.Promise.timeout delivers the same result after ms milliseconds.
				return ms == 0 ? F.Promise.pure(hello()) : F.Promise.timeout(hello(), ms);
			}

			public JavaActionAnnotations annotations() {
				return ann;
			}

			public BodyParser<Http.RequestBody> parser() {
				// The body parser is the one the annotations of hello() name.
				return ann.parser();
			}
		};
	}
}
