package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterator helpers.
 */
public abstract class Iterators {

	public static <T> Iterator<T> empty() {
		return Collections.<T>emptyIterator();
	}

	public static <T> Iterator<T> iterator(T single) {
		return Collections.singleton(single).iterator();
	}

	public static <T> T nextOrNull(Iterator<T> iterator) {
		return iterator.hasNext() ? iterator.next() : null;
	}

	public static final Transform<Object, String> AS_STRING = new Transform<Object, String>() {
		@Override
		public String apply(Object input) {
			return input == null ? null : input.toString();
		}
	};

	private Iterators() {
	}
}
