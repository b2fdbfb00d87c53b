/*
 * Splits request text at its first '?' into a path and query pairs. It decodes names and values
 * and groups the values by name in a LinkedHashMap, so both names and values keep their order of
 * appearance.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A path with an optional query string, "path?a=1&b=2": the path, and the decoded values of each
 * name, in order.
 */
public final class QueryString implements Iterable<String> {

	public static QueryString parse(String text) {
		return new QueryString(text);
	}

	public String path() {
		return path;
	}

	/**
	 * The names, in order of first appearance.
	 */
	@Override
	public Iterator<String> iterator() {
		return values.keySet().iterator();
	}

	public Iterable<String> values(String name) {
		List<String> found = values.get(name);
		return found == null ? Iterables.<String>empty() : found;
	}

	private QueryString(String text) {
		// Only the first '?' splits; later ones are part of the query, and the path is not
		// decoded.
		int question = text.indexOf('?');
		path = question == -1 ? text : text.substring(0, question);
		if (question != -1) {
			// Empty pairs, as in "a=1&&b=2", are skipped.
			for (String pair : text.substring(question + 1).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int equals = pair.indexOf('=');
				// '+' becomes a space before decoding, so "a+b=c" gives the name "a b", while an
				// encoded plus is decoded afterwards and stays a plus.
				String name = URLEncoding.decode((equals == -1 ? pair : pair.substring(0, equals)).replace('+', ' '));
				// A name without '=' gets an empty value: "?flag" gives flag with [""].
				String value = equals == -1 ? "" : URLEncoding.decode(pair.substring(equals + 1).replace('+', ' '));
				// A repeated name adds to its existing list, so "?a=1&a=2" gives a with ["1",
				// "2"].
				if (!values.containsKey(name)) {
					values.put(name, new ArrayList<String>());
				}
				values.get(name).add(value);
			}
		}
	}

	private final String path;
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
}
