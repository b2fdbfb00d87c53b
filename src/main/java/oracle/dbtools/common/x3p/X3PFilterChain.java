/*
 * Keeps the given filter array and wraps a source in a Filtered reader; every reader made here
 * shares the same filter objects.
 */
package oracle.dbtools.common.x3p;

/**
 * Filters applied one after the other.
 */
public final class X3PFilterChain {

	X3PFilterChain(X3PFilter... filters) {
		this.filters = filters;
	}

	/**
	 * The events of the source, as the filters leave them.
	 */
	public X3PReader filter(X3PReader source) {
		return new X3PReader.Filtered(source, filters);
	}

	private final X3PFilter[] filters;
}
