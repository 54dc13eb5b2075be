/*
 * Turns a JDBC connection into a hash of its URL, caching the result per connection in a bounded
 * static table. On a cache miss it reads the URL from the metadata, then registers the URL text
 * under that hash in the DBC, method and ERROR text stores. The Statement and ResultSet overloads
 * walk up to the owning connection, and any failure yields 0. A reset hook clears the cache.
 */
package valvadex.xtra.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class JdbcUrls {
	static {
		// Registered under this class's name; after a reset, the next lookup reads the metadata
		// again and registers the text again.
		DataTextAgent.resets.put(JdbcUrls.class.getName(), new Runnable() {

			public void run() {
				table.clear();
			}
		});
	}
	/**
	 * Initial capacity 2001, load factor 1, limit of 3001 entries. Keys are connection identity
	 * hashes or url.hashCode values, and values are URL hashes.
	 */
	static IntIntLinkedMap table = new IntIntLinkedMap(2001, 1f).setMax(3001);

	public static int getURLHash(ResultSet rs) {
		try {
			return getURLHash(rs.getStatement().getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURLHash(Statement stmt) {
		try {
			return getURLHash(stmt.getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}
	public static int getURLHash(Statement stmt, TextValue conName) {
		try {
			Connection con = stmt.getConnection();
			// The connection class name is set before the lookup, so it is filled even when the
			// lookup later returns 0.
			conName.value = con.getClass().getName();
			return getURLHash(con);
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURLHash(Connection con) {
		if (con == null)
			return 0;
		int con_hash = System.identityHashCode(con);
		int dbc_hash = table.get(con_hash);
		// A stored value of 0 is read as not cached.
		if (dbc_hash != 0)
			return dbc_hash;

		try {
			String url = con.getMetaData().getURL();
			if (url == null) {
				// A null URL is replaced with "jdbc", so a hash is still produced and registered.
				url = "jdbc";
			}
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.DBC.add(dbc_hash, url);
			DataTextAgent.addMethod(dbc_hash,url);
			DataTextAgent.ERROR.add(dbc_hash, url);
			table.put(con_hash, dbc_hash);

			return dbc_hash;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURLHashDummy(String url) {
		if (url == null)
			return 0;
		// Keyed by the string's hashCode in the same table as the connection identity hashes.
		int con_hash = url.hashCode();
		int dbc_hash = table.get(con_hash);
		if (dbc_hash != 0)
			return dbc_hash;

		try {
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.DBC.add(dbc_hash, url);
			DataTextAgent.addMethod(dbc_hash,url);
			DataTextAgent.ERROR.add(dbc_hash, url);
			table.put(con_hash, dbc_hash);

			return dbc_hash;
		} catch (Throwable e) {
			return 0;
		}
	}

}
