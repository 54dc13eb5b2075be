/*
 * Per-transaction record holding identity (txid, thread), timing, HTTP, SQL and HTTP-client
 * counters, user data, and the profile collector chosen at construction. For cross-tier tracing,
 * transfer() and transferInfo() build outgoing header strings and cache them on first call.
 * setTransfer and setTransferInfo parse the matching incoming headers into the mtid, mdepth and
 * mcaller fields and silently ignore malformed input. Extra fields are appended with add and
 * copied out with getFields.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import valvadex.agent.Configure;
import valvadex.lang.service.FIELD;
import valvadex.lang.step.SqlStepX;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TraceContext {
	public boolean isStaticContents;
	public boolean closed = false;

	public long mtid;
	public int mdepth;
	public long mcaller_txid;
	public long mcallee;
	public long mcaller_pcode;
	public String mcaller_spec;
	public String mcaller_url;

	public Thread thread;
	public long txid;
	public long tx_threading_id;
	public IProfileCollector profile;
	public long start_cpu;
	public long start_malloc;
	public long start_time;

	public int status;
	public int service_hash;
	public String service_name;
	public int remoteIp;
	public long error;

	public StringBuffer http_url;
	public String http_method;
	public String http_query;
	public String http_content_type;
	public String http_host;
	public int http_host_hash;

	public int sql_count;
	public int sql_time;
	public int executed_sqlhash;
	public SqlStepX sql;

	public int httpc_count;
	public int httpc_time;
	public String httpc_url;
	public int httpc_stime;
	public int active_httpc_hash;
	public String httpc_host;
	public int httpc_port;

	public long userToken;
	public int userAgent;
	public String userAgentString;
	public int referer;
	public String login;

	public int customLeak;

	// for debug/memory test
	public boolean debug_sql_call;

	public int profileActive;

	public int jdbc_update_record;
	public int jdbc_identity;

	/**
	 * Mode 0 shares FakeCollector.instance, 2 gets a new circular collector, and 1 or any other
	 * value gets a new ProfileNormalCollector.
	 */
	protected TraceContext(int mode) {
		// 0: fake, 1: normal, 2: circular
		switch (mode) {
		case 0:
			profile = FakeCollector.instance;
			break;
		case 1:
			profile = new ProfileNormalCollector();
			break;
		case 2:
			profile = new ProfileCircularCollector();
			break;
		default:
			profile = new ProfileNormalCollector();
		}
	}

	public int getElapsedTime() {
		// The int cast wraps if more than Integer.MAX_VALUE ms (about 24.8 days) have elapsed
		// since start_time.
		return (int) (System.currentTimeMillis() - start_time);
	}

	public void resetStartTime() {
		start_time = System.currentTimeMillis();
	}

	public int getElapsedTime(long time) {
		return (int) (time - start_time);
	}

	/**
	 * Keyed by int with initial capacity 13 and load factor 1.0; setMax(11) bounds how many
	 * entries are held.
	 */
	public IntKeyLinkedMap<ResultStat> resultsql = new IntKeyLinkedMap<ResultStat>(13, 1.0f).setMax(11);
	public int rs_count;
	public long rs_time;
	public boolean db_opening;
	public Object working_rs;
	public ResultStat working_rstat;

	public StringKeyLinkedMap<Object> attr;

	public Throwable exception;

	public boolean httpc_checked;

	public TraceContext parent;

	private String transfer_id = null;
	private String transfer_info = null;

	private java.util.List<FIELD> fields;

	public int recursive_exec;
	public boolean recursive_alerted;
	public boolean is_async_ctx;
	public boolean socket_connecting;
	public boolean thread_auto_killed;
	public boolean helper_started;

	/**
	 * The list is created on first use, and id is cut to a byte, e.g. 300 is stored as 44.
	 */
	public void add(int id, String value) {
		if (fields == null) {
			fields = new ArrayList<FIELD>();
		}
		FIELD f = new FIELD();
		f.id = (byte) id;
		f.value = value;
		fields.add(f);
	}

	/**
	 * Returns null rather than an empty array when add was never called; the result is a snapshot,
	 * so later add calls do not change it.
	 */
	public FIELD[] getFields() {
		if (fields == null) {
			return null;
		}
		FIELD[] out = new FIELD[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			out[i] = fields.get(i);
		}
		return out;
	}

	// MTID, DEPTH + 1, TXID
	public String transfer() {
		// Built once; later changes to mtid, mdepth or txid are not reflected in the cached
		// string.
		if (transfer_id != null) {
			return transfer_id;
		}

		StringBuffer sb = new StringBuffer(36);
		sb.append(Hexa32.toString32(mtid));
		sb.append(",");
		// The callee receives the next depth, e.g. mdepth 3 is sent as 4.
		sb.append(mdepth + 1);
		sb.append(",");
		sb.append(Hexa32.toString32(txid));

		transfer_id = sb.toString();
		return transfer_id;
	}

	public String transferInfo() {
		if (transfer_info != null) {
			return transfer_info;
		}

		// Capacity is the URL limit plus 30 for the code and spec parts; the string is cached like
		// transfer().
		StringBuffer sb = new StringBuffer(conf.mtrace_send_url_length + 30);
		sb.append(Configure.PCODE);
		sb.append(",");
		sb.append(conf.mtrace_spec);
		sb.append(",");
		// countLenght 가 0이면 Url이 포함되지 않음.
		if (conf.mtrace_send_url_length > 0)
			sb.append(StringUtil.limiting(service_name, conf.mtrace_send_url_length));

		transfer_info = sb.toString();
		return transfer_info;
	}

	/**
	 * Used by transferInfo; as a static field it is initialized at class load, before any instance
	 * method runs.
	 */
	static Configure conf = Configure.getInstance();

	/**
	 * MTID,DEPTH,TXID e.g. 202c79c0,8,4091a765
	 */
	public void setTransfer(String headerString) {
		// x > 0 requires a non-empty mtid, and a missing second comma leaves mdepth and
		// mcaller_txid unchanged. A fourth part is dropped: "a,2,b,c" reads the caller txid from
		// "b" only.
		try {
			int x = headerString.indexOf(',');
			if (x > 0) {
				mtid = Hexa32.toLong32(headerString.substring(0, x));
				int y = headerString.indexOf(',', x + 1);
				if (y > 0) {
					mdepth = Integer.parseInt(headerString.substring(x + 1, y));
					int z = headerString.indexOf(',', y + 1);
					if (z < 0)
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1));
					else
						mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1, z));
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Caller PCODE/Spec/URL : 282253278,203.0.113.10,GET /sample/page.go
	 */
	public void setTransferInfo(String headerString) {
		// With no comma, x is -1 and substring throws; the catch then leaves the fields unset.
		// Fields parsed before a later failure keep their new values, and an empty first part
		// gives mcaller_pcode 0.
		try {
			int x = headerString.indexOf(',');
			String s1 = headerString.substring(0, x);
			mcaller_pcode = s1.length() == 0 ? 0 : Long.parseLong(s1);
			int y = headerString.indexOf(',', x + 1);
			mcaller_spec = headerString.substring(x + 1, y);
			mcaller_url = headerString.substring(y + 1);

		} catch (Throwable t) {
		}
	}

	public void setTxid(String myid) {
		try {
			// An unparsable id falls back to a freshly generated KeyGen id.
			txid = Hexa32.toLong32(myid);
		} catch (Throwable t) {
			txid = KeyGen.next();
		}
	}

	/**
	 * Standalone printer of 100 random longs beside their Hexa32 form; nothing in the class calls
	 * it.
	 */
	public static void main(String[] args) throws Exception {
		Random x = new Random();
		for (int i = 0; i < 100; i++) {
			long n = x.nextLong();
			System.out.println(n + "\t" + Hexa32.toString32(n));
		}

	}

}
