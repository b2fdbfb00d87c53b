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
