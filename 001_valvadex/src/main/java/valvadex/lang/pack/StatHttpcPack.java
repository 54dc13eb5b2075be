package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-call statistics of outgoing HTTP calls in one interval. */
public class StatHttpcPack extends AbstractPack {
	public List<HttpcRec> records = new ArrayList<HttpcRec>();

	public short getPackType() {
		return PackEnum.STAT_HTTPC;
	}

	public StatHttpcPack setRecords(List<HttpcRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (HttpcRec r : records)
			r.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = new ArrayList<HttpcRec>();
		for (long n = in.readDecimal(); n > 0; n--)
			records.add(new HttpcRec().read(in));
		return this;
	}
}
