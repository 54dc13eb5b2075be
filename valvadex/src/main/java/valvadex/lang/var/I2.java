package valvadex.lang.var;

/** A pair of ints, used as a map key. */
public class I2 {
	public int v1;
	public int v2;

	public I2(int v1, int v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof I2 && ((I2) o).v1 == v1 && ((I2) o).v2 == v2;
	}

	@Override
	public int hashCode() {
		return v1 * 31 ^ v2;
	}
}
