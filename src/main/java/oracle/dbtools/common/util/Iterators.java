/*
 * Provides static operations over Iterator values: building iterators, chaining several into one,
 * copying, comparing and joining their items, lazy mapping, and closing dependents when iteration
 * ends. Most methods consume the iterators they are given, so an iterator passed in should not be
 * reused afterwards.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Iterator helpers.
 */
public abstract class Iterators {

	public static <T> Iterator<T> empty() {
		return Collections.<T>emptyIterator();
	}

	public static <T> Iterator<T> iterator(Iterable<T> items) {
		return items.iterator();
	}

	@SafeVarargs
	public static <T> Iterator<T> iterator(T... items) {
		return java.util.Arrays.asList(items).iterator();
	}

	/**
	 * The items of each iterator in turn.
	 */
	public static <T> Iterator<T> sequence(final Iterator<? extends Iterator<? extends T>> iterators) {
		return new AbstractIterator<T>(false) {
			@Override
			protected T advance() {
				// A loop, so inner iterators with no items are skipped instead of ending the
				// sequence.
				while (current == null || !current.hasNext()) {
					if (!iterators.hasNext()) {
						return eos();
					}
					current = iterators.next();
				}
				return current.next();
			}

			private Iterator<? extends T> current;
		};
	}

	public static <T> void add(Collection<? super T> target, Iterator<? extends T> items) {
		while (items.hasNext()) {
			target.add(items.next());
		}
	}

	/**
	 * Element by element, in order.
	 */
	public static boolean equals(Iterator<?> a, Iterator<?> b) {
		while (a.hasNext() && b.hasNext()) {
			Object x = a.next();
			Object y = b.next();
			// null equals only null; other values are compared with equals.
			if (x == null ? y != null : !x.equals(y)) {
				return false;
			}
		}
		// Equal only when both run out together: [1, 2] against [1, 2, 3] is false.
		return !a.hasNext() && !b.hasNext();
	}

	public static String join(Iterator<?> items, String separator) {
		StringBuilder b = new StringBuilder();
		while (items.hasNext()) {
			b.append(items.next());
			// The separator goes only between items, so a, b and c with ", " give "a, b, c".
			if (items.hasNext()) {
				b.append(separator);
			}
		}
		return b.toString();
	}

	/**
	 * Lazy: each item is transformed when the iteration reaches it.
	 */
	public static <I, O> Iterator<O> transform(final Iterator<I> items, final Transform<? super I, ? extends O> transform) {
		return new Iterator<O>() {
			@Override
			public boolean hasNext() {
				return items.hasNext();
			}

			@Override
			public O next() {
				// The transform runs on each call to next, so its cost and side effects happen
				// during iteration.
				return transform.apply(items.next());
			}

			@Override
			public void remove() {
				items.remove();
			}
		};
	}

	/**
	 * The items; the dependents are closed with Closeables once the last item is passed, or when
	 * the iterator itself is closed.
	 */
	public static <T> Iterator<T> alsoClose(final Iterator<T> items, final Object... dependents) {
		return new CloseableIterator<T>() {
			@Override
			public boolean hasNext() {
				// The dependents are closed as soon as hasNext finds no item, without waiting for
				// the caller to close.
				boolean hasNext = items.hasNext();
				if (!hasNext) {
					close();
				}
				return hasNext;
			}

			@Override
			public T next() {
				return items.next();
			}

			@Override
			public void remove() {
				items.remove();
			}

			@Override
			public void close() {
				Closeables.close(dependents);
			}
		};
	}

	/**
	 * Narrows close to throw no checked exception, so the iterator can close itself inside
	 * hasNext.
	 */
	private interface CloseableIterator<T> extends Iterator<T>, java.io.Closeable {
		@Override
		void close();
	}

	public static <T> T nextOrNull(Iterator<T> iterator) {
		// Also null when the next item is itself null.
		return iterator.hasNext() ? iterator.next() : null;
	}

	public static final Transform<Object, String> AS_STRING = new Transform<Object, String>() {
		@Override
		public String apply(Object input) {
			// A null input stays null rather than becoming the text "null".
			return input == null ? null : input.toString();
		}
	};

	private Iterators() {
	}
}
