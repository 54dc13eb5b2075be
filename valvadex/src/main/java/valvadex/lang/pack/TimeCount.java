package valvadex.lang.pack;

/** Count, errors and summed time of one key in the general statistics. */
public class TimeCount {
	public int count, error, time;

	@Override
	public String toString() {
		return AbstractPack.describe(this);
	}
}
