/*
 * Immutable pair with null-tolerant equality and a hash of hash(left) * 31 + hash(right); e.g. two
 * nulls hash to 0.
 */
package valvadex.util;

import java.util.Objects;

/** Two values compared together, usable as a hash key. */
public class Pair<K, V> {
	public final K left;
	public final V right;

	public Pair(K left, V right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		// Generic types are erased, so any Pair, including a subclass, holding equal values on
		// both sides counts as equal.
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(left, p.left) && Objects.equals(right, p.right);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(left) * 31 + Objects.hashCode(right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
