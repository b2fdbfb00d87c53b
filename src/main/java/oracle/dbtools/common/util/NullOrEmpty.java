/*
 * Answers whether a text, array, iterable or URI is null or holds nothing.
 */
package oracle.dbtools.common.util;

import java.net.URI;

/**
 * Tests for values that are null or hold nothing.
 */
public abstract class NullOrEmpty {

	public static boolean nullOrEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean nullOrEmpty(Object[] values) {
		return values == null || values.length == 0;
	}

	public static boolean nullOrEmpty(Iterable<?> values) {
		if (values == null) {
			return true;
		}
		if (values instanceof MaybeEmpty) {
			// A MaybeEmpty answers for itself, without an iterator being created.
			return ((MaybeEmpty) values).isEmpty();
		}
		// Otherwise one iterator is started, which consumes nothing but may do work for iterables
		// that compute their items.
		return !values.iterator().hasNext();
	}

	public static boolean nullOrEmpty(URI uri) {
		// A URI counts as empty when its text is empty.
		return uri == null || uri.toString().isEmpty();
	}

	private NullOrEmpty() {
	}
}
