/*
 * Builds application/x-www-form-urlencoded text from name and value pairs, encoding each part with
 * URLEncoding.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;

/**
 * Form data: names and values in application/x-www-form-urlencoded text.
 */
public abstract class Forms {

	/**
	 * The pairs as name=value joined with '&'; a null value gives the name alone.
	 */
	public static String encode(Iterator<Pair<String, String>> pairs) {
		StringBuilder text = new StringBuilder();
		while (pairs.hasNext()) {
			Pair<String, String> pair = pairs.next();
			// The separator goes before every pair but the first; for example, pairs (a, 1) and
			// (b, null) give "a=1&b", and no pairs give an empty result.
			text.append(text.length() == 0 ? "" : "&").append(URLEncoding.encode(pair.first()));
			if (pair.second() != null) {
				text.append('=').append(URLEncoding.encode(pair.second()));
			}
		}
		return text.toString();
	}

	private Forms() {
	}
}
