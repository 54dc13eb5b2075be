/*
 * Serializes one transaction inside a ProfilePack, with no pack part of its own. write emits three
 * groups in order: request and resource figures, SQL and HTTP-call figures, then the
 * caller-linking fields. It follows them with a count and the (id, text) pairs of fields, and read
 * consumes everything in exactly that order. Hash fields such as service, userAgent and httpMethod
 * go as fixed ints, while most counts and times use writeDecimal.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;

/** The transaction of a ProfilePack; hashes name texts registered with DataTextAgent. */
public class TxRecord {
	public long seq;
	public long endTime;
	public int elapsed;
	public int service;
	public int ipaddr;
	public long userid;
	public int userAgent, referer, login, httpHost;
	/** Hash of the HTTP method text. */
	public int httpMethod;
	public int status;
	public long error;
	public long cpuTime, malloc;
	public int sqlCount, sqlTime, sqlFetchCount, sqlFetchTime;
	public int httpcCount, httpcTime;
	public long mtid;
	public int mdepth;
	public long mcaller_txid, mcaller_pcode;
	public int mcaller_spec, mcaller_url;
	public boolean active;
	public FIELD[] fields;

	public void write(DataOutputX out) {
		// seq and endTime are fixed longs, while userid, error, cpuTime and malloc go through
		// writeDecimal. read keeps those as long and narrows elapsed and status to int.
		out.writeLong(seq).writeLong(endTime).writeDecimal(elapsed).writeInt(service).writeInt(ipaddr)
				.writeDecimal(userid).writeInt(userAgent).writeInt(referer).writeInt(login).writeInt(httpHost)
				.writeInt(httpMethod).writeDecimal(status).writeDecimal(error).writeDecimal(cpuTime)
				.writeDecimal(malloc);
		out.writeDecimal(sqlCount).writeDecimal(sqlTime).writeDecimal(sqlFetchCount).writeDecimal(sqlFetchTime)
				.writeDecimal(httpcCount).writeDecimal(httpcTime);
		// mcaller_spec and mcaller_url are fixed ints, unlike the other caller fields. Reading
		// either with the wrong method shifts every later value.
		out.writeDecimal(mtid).writeDecimal(mdepth).writeDecimal(mcaller_txid).writeDecimal(mcaller_pcode)
				.writeInt(mcaller_spec).writeInt(mcaller_url).writeBoolean(active);
		// null and empty both go as 0 and come back as null
		int n = fields == null ? 0 : fields.length;
		out.writeDecimal(n);
		for (int i = 0; i < n; i++)
			out.writeByte(fields[i].id).writeText(fields[i].value);
	}

	public TxRecord read(DataInputX in) {
		seq = in.readLong();
		endTime = in.readLong();
		elapsed = (int) in.readDecimal();
		service = in.readInt();
		ipaddr = in.readInt();
		userid = in.readDecimal();
		userAgent = in.readInt();
		referer = in.readInt();
		login = in.readInt();
		httpHost = in.readInt();
		httpMethod = in.readInt();
		status = (int) in.readDecimal();
		error = in.readDecimal();
		cpuTime = in.readDecimal();
		malloc = in.readDecimal();
		sqlCount = (int) in.readDecimal();
		sqlTime = (int) in.readDecimal();
		sqlFetchCount = (int) in.readDecimal();
		sqlFetchTime = (int) in.readDecimal();
		httpcCount = (int) in.readDecimal();
		httpcTime = (int) in.readDecimal();
		mtid = in.readDecimal();
		mdepth = (int) in.readDecimal();
		mcaller_txid = in.readDecimal();
		mcaller_pcode = in.readDecimal();
		mcaller_spec = in.readInt();
		mcaller_url = in.readInt();
		active = in.readBoolean();
		int n = (int) in.readDecimal();
		fields = n == 0 ? null : new FIELD[n];
		// Each FIELD is created fresh, so read never reuses objects from an earlier fields array;
		// a count of 3 gives three entries, each an id byte and its text.
		for (int i = 0; i < n; i++) {
			fields[i] = new FIELD();
			fields[i].id = in.readByte();
			fields[i].value = in.readText();
		}
		return this;
	}

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
