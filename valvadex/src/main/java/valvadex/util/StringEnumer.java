/*
 * Wraps a String enumeration, adding nextString as a typed alias for nextElement so callers such
 * as SortUtil read strings without casts.
 */
package valvadex.util;

import java.util.Enumeration;

public class StringEnumer implements Enumeration<String> {
	private final Enumeration<String> en;

	public StringEnumer(Enumeration<String> en) {
		this.en = en;
	}

	public boolean hasMoreElements() {
		return en.hasMoreElements();
	}

	public String nextElement() {
		return en.nextElement();
	}

	public String nextString() {
		return en.nextElement();
	}
}
