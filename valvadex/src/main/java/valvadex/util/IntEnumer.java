package valvadex.util;

import java.util.Enumeration;

public class IntEnumer implements Enumeration<Integer> {
	private final Enumeration<Integer> en;

	public IntEnumer(Enumeration<Integer> en) {
		this.en = en;
	}

	public boolean hasMoreElements() {
		return en.hasMoreElements();
	}

	public Integer nextElement() {
		return en.nextElement();
	}

	public int nextInt() {
		return en.nextElement();
	}
}
