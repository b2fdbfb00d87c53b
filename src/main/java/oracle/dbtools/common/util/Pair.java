/*
 * Holds two values of any types, either of which may be null. Equality and hash code are
 * value-based, so a pair can serve as a map key or set member.
 */
package oracle.dbtools.common.util;

/**
 * Two values held together.
 */
public final class Pair<A, B> {

	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		// Type arguments are erased, so pairs of different declared types with equal values are
		// equal.
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> o = (Pair<?, ?>) other;
		return (first == null ? o.first == null : first.equals(o.first)) && (second == null ? o.second == null : second.equals(o.second));
	}

	@Override
	public int hashCode() {
		// Matches equals: equal pairs give equal hashes; for example, pair(null, null) hashes to
		// 0.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	private final A first;
	private final B second;
}
