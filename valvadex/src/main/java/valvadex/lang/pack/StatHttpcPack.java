package valvadex.lang.pack;

import java.util.List;

/** Per-call statistics of outgoing HTTP calls in one interval. */
public class StatHttpcPack extends StatRecordsPack<HttpcRec> {
	public short getPackType() {
		return PackEnum.STAT_HTTPC;
	}

	public StatHttpcPack setRecords(List<HttpcRec> records) {
		this.records = records;
		return this;
	}

	protected HttpcRec newRecord() {
		return new HttpcRec();
	}
}
