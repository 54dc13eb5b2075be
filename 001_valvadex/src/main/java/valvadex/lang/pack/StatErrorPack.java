package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Error counts of one interval. */
public class StatErrorPack extends AbstractPack {
	public List<ErrorRec> records = new ArrayList<ErrorRec>();

	public short getPackType() {
		return PackEnum.STAT_ERROR;
	}

	public StatErrorPack setRecords(List<ErrorRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (ErrorRec r : records)
			r.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = new ArrayList<ErrorRec>();
		for (long n = in.readDecimal(); n > 0; n--)
			records.add(new ErrorRec().read(in));
		return this;
	}
}
