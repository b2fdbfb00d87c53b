/*
 * setLength(0) drops the contents but keeps the capacity the builder already allocated.
 */
package oracle.dbtools.common.util;

/**
 * Helpers for StringBuilder.
 */
public abstract class StringBuilders {

	/**
	 * Empties the builder for reuse.
	 */
	public static void reset(StringBuilder builder) {
		builder.setLength(0);
	}

	private StringBuilders() {
	}
}
