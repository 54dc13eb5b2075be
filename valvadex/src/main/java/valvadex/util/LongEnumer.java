/*
 * Wraps a Long enumeration so callers can take each element as a primitive long through nextLong.
 */
package valvadex.util;

import java.util.Enumeration;

public class LongEnumer implements Enumeration<Long> {
	private final Enumeration<Long> en;

	public LongEnumer(Enumeration<Long> en) {
		this.en = en;
	}

	public boolean hasMoreElements() {
		return en.hasMoreElements();
	}

	public Long nextElement() {
		return en.nextElement();
	}

	public long nextLong() {
		// Unboxing here throws NullPointerException if the wrapped enumeration yields a null
		// element.
		return en.nextElement();
	}
}
