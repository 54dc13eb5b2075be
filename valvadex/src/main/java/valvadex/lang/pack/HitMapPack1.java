package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Hits and errors per 100 ms of response time; the last slot takes everything from 9.9 s up. */
public class HitMapPack1 extends AbstractPack {
	public int[] hit = new int[100];
	public int[] error = new int[100];

	public short getPackType() {
		return PackEnum.HITMAP_1;
	}

	public void add(int elapsed, boolean err) {
		int i = Math.min(elapsed / 100, hit.length - 1);
		hit[i]++;
		if (err)
			error[i]++;
	}

	public void write(DataOutputX out) {
		super.write(out);
		writeInts(out, hit);
		writeInts(out, error);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		hit = readInts(in);
		error = readInts(in);
		return this;
	}
}
