/*
 * Wraps an array of element names, kept without copying, and compares paths element by element
 * with Arrays.equals, where QName equality uses namespace and local part; apply is that equality,
 * so a path used as a Selector matches only the identical path.
 */
package oracle.dbtools.common.x3p;

import java.util.Arrays;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Selector;

/**
 * The names of an element and of its ancestors, from the root down. As a Selector it selects the
 * same path.
 */
public final class X3PPath implements Selector<X3PPath> {

	public static X3PPath path(QName... names) {
		return new X3PPath(names);
	}

	@Override
	public Boolean apply(X3PPath other) {
		return equals(other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof X3PPath && Arrays.equals(names, ((X3PPath) other).names);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(names);
	}

	@Override
	public String toString() {
		return Arrays.toString(names);
	}

	private X3PPath(QName[] names) {
		this.names = names;
	}

	private final QName[] names;
}
