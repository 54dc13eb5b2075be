/*
 * Derives a numeric user token from Play request headers, with one pair of methods for the Java
 * API and a matching pair for the Scala API. getUserid either hashes a configured ticket header or
 * parses the VALVADEX cookie value with Hexa32. It returns defValue when the cookie is missing,
 * too long, lacks the name or fails to parse. getUseridCustom hashes the value of a named cookie
 * and returns 0 when none is found. Exceptions are logged through Logger under A153 or A154 and
 * are not thrown.
 */
package valvadex.xtra.play2;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class UseridUtil {
    static Configure conf = Configure.getInstance();

    /**
     * Located by a plain indexOf over the whole Cookie header, so the first occurrence of this
     * text anywhere in it is taken as the cookie name.
     */
    final static String VALVADEX_R = "VALVADEX";

    public static long getUserid(play.mvc.Http.RequestHeader req, long defValue) {
        try {
            long userid = 0;

            // Ticket mode skips cookies entirely. A missing ticket header gives 0, not defValue.
            if (conf._user_header_ticket_enabled) {
                String ticket = req.getHeader(conf.user_header_ticket);
                if (ticket != null)
                    return HashUtil.hash(ticket);
                else
                    return 0;
            }

            String cookie = req.getHeader("Cookie");

            // A header at or above trace_user_cookie_limit chars is not parsed and yields
            // defValue.
            if (cookie == null) {
                return defValue;
            } else if (cookie.length() >= conf.trace_user_cookie_limit) {
                return defValue;
            }

            int x1 = cookie.indexOf(VALVADEX_R);
            if (x1 < 0) {
                return defValue;
            }

            String value = null;

            // Skips the name and its '='. For "a=1; VALVADEX=abc; b=2", x1 is 5, the value starts at
            // 12 and ends at the ';' at 15, giving "abc". With no later ';' the value runs to the
            // end. A bare "VALVADEX;" puts the begin index past x2, and the outer catch returns
            // defValue.
            int x2 = cookie.indexOf(';', x1);
            if (x2 > 0)
                value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
            else
                value = cookie.substring(x1 + VALVADEX_R.length() + 1);

            try {
                // A value that Hexa32 cannot parse falls back to defValue instead of reaching the
                // outer catch.
                userid = Hexa32.toLong32(value);
            } catch (Throwable t) {
                return defValue;
            }
            return userid;

        } catch (Throwable t) {
            // Logged, and the caller still receives defValue.
            Logger.println("A153", 10, t.toString());
            return defValue;
        }
    }

    /**
     * For key "TSESSION" and the header "TSESSION=xyz; a=1", x1 is 0 and the value runs from 9 to
     * the ';' at 12, so "xyz" is hashed. A null or empty key returns 0 before any lookup.
     */
    public static long getUseridCustom(play.mvc.Http.RequestHeader req, String key) {
        if (key == null || key.length() == 0)
            return 0;

        try {
            String cookie = req.getHeader("Cookie");
            if (cookie == null) {
                return 0;
            }

            int x1 = cookie.indexOf(key);
            if (x1 < 0) {
                return 0;
            }

            String value = null;

            int x2 = cookie.indexOf(';', x1);
            if (x2 > 0)
                value = cookie.substring(x1 + key.length() + 1, x2);
            else
                value = cookie.substring(x1 + key.length() + 1);
            if (value == null)
                return 0;

            return HashUtil.hash(value);
        } catch (Throwable t) {
            // Logged, then falls through to return 0.
            Logger.println("A154", 10, t.toString());
        }
        return 0;
    }

    /**
     * Same parsing as the Java-API getUserid. A null or empty Cookie Option is treated like a
     * missing header and gives defValue.
     */
    public static long getUserid(play.api.mvc.Request req, long defValue) {
        try {
            long userid;

            if (conf._user_header_ticket_enabled) {
                scala.Option<String> ticket = req.headers().get(conf.user_header_ticket);
                if (ticket != null && ticket.isDefined())
                    return HashUtil.hash(ticket.get());
                else
                    return 0;
            }

            scala.Option<String> cookie = req.headers().get("Cookie");

            if (cookie == null || cookie.isEmpty()) {
                return defValue;
            }
            String cookStr = cookie.get();
            if (cookStr.length() >= conf.trace_user_cookie_limit) {
                return defValue;
            }

            int x1 = cookStr.indexOf(VALVADEX_R);
            if (x1 < 0) {
                return defValue;
            }

            String value = null;

            int x2 = cookStr.indexOf(';', x1);
            if (x2 > 0)
                value = cookStr.substring(x1 + VALVADEX_R.length() + 1, x2);
            else
                value = cookStr.substring(x1 + VALVADEX_R.length() + 1);

            try {
                userid = Hexa32.toLong32(value);
            } catch (Throwable t) {
                return defValue;
            }
            return userid;

        } catch (Throwable t) {
            Logger.println("A153", 10, t.toString());
            return defValue;
        }
    }

    /**
     * Scala-API twin of getUseridCustom. As in the Java-API version, no cookie length limit
     * applies, and every failure path returns 0.
     */
    public static long getUseridCustom(play.api.mvc.Request req, String key) {
        if (key == null || key.length() == 0)
            return 0;

        try {
            scala.Option<String> cookie = req.headers().get("Cookie");
            if (cookie == null || cookie.isEmpty()) {
                return 0;
            }
            String cookStr = cookie.get();

            int x1 = cookStr.indexOf(key);
            if (x1 < 0) {
                return 0;
            }

            String value = null;

            int x2 = cookStr.indexOf(';', x1);
            if (x2 > 0)
                value = cookStr.substring(x1 + key.length() + 1, x2);
            else
                value = cookStr.substring(x1 + key.length() + 1);
            if (value == null)
                return 0;

            return HashUtil.hash(value);
        } catch (Throwable t) {
            Logger.println("A154", 10, t.toString());
        }
        return 0;
    }

}
