/*
 * Provides static operations over Iterable values, mostly delegating to Iterators on a fresh
 * iterator. Most results are eager copies in new lists, while transform stays lazy and creates a
 * new source iterator each time it is iterated.
 */
package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterable helpers.
 */
public abstract class Iterables {

	public static <T> void add(Collection<? super T> target, Iterable<? extends T> items) {
		// A null iterable adds nothing, which lets merge accept a missing side.
		if (items != null) {
			Iterators.add(target, items.iterator());
		}
	}

	/**
	 * With unique, an item that the collection already holds is not added again.
	 */
	public static <T> void add(Collection<? super T> target, Iterable<? extends T> items, boolean unique) {
		// The contains test sees items added earlier in the loop, so target [a] with items [a, b,
		// b] and unique set becomes [a, b].
		for (T item : items) {
			if (!unique || !target.contains(item)) {
				target.add(item);
			}
		}
	}

	public static String asString(Iterable<?> items) {
		// For example, items 1 and 2 give "[1, 2]".
		return "[" + join(items, ", ") + "]";
	}

	/**
	 * Item by item, then by length: negative when a comes first.
	 */
	public static <T extends Comparable<? super T>> int compare(Iterable<T> a, Iterable<T> b) {
		Iterator<T> i = a.iterator();
		Iterator<T> j = b.iterator();
		while (i.hasNext() && j.hasNext()) {
			int c = i.next().compareTo(j.next());
			if (c != 0) {
				return c;
			}
		}
		// When one runs out first, the shorter comes first: [1, 2] against [1, 2, 3] gives -1.
		return i.hasNext() ? 1 : j.hasNext() ? -1 : 0;
	}

	/**
	 * True when the selector selects an item.
	 */
	/**
	 * The items that the selector selects, in order.
	 */
	public static <T> Iterable<T> select(Iterable<T> items, Selector<? super T> selector) {
		// Copied eagerly, so later changes to items are not reflected.
		java.util.List<T> selected = new java.util.ArrayList<T>();
		for (T item : items) {
			if (selector.apply(item)) {
				selected.add(item);
			}
		}
		return selected;
	}

	public static <T> boolean contains(Iterable<T> items, Selector<? super T> selector) {
		for (T item : items) {
			// Stops at the first selected item, so later items are never tested.
			if (Boolean.TRUE.equals(selector.apply(item))) {
				return true;
			}
		}
		return false;
	}

	public static <T> Iterable<T> empty() {
		// The list is immutable and shared, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Element by element, in order.
	 */
	public static boolean equals(Iterable<?> a, Iterable<?> b) {
		return Iterators.equals(a.iterator(), b.iterator());
	}

	/**
	 * Null when there is no first item.
	 */
	public static <T> T first(Iterable<T> items) {
		// An iterable whose first item is null also gives null, so the two cases cannot be told
		// apart.
		return Iterators.nextOrNull(items.iterator());
	}

	@SafeVarargs
	public static <T> Iterable<T> iterable(T... items) {
		// Arrays.asList gives a fixed-size view backed by the varargs array.
		return Arrays.asList(items);
	}

	public static String join(Iterable<?> items, String separator) {
		return Iterators.join(items.iterator(), separator);
	}

	/**
	 * The items of the first, then those of the second.
	 */
	public static <T> Iterable<T> merge(Iterable<? extends T> first, Iterable<? extends T> second) {
		List<T> merged = new ArrayList<T>();
		add(merged, first);
		add(merged, second);
		return merged;
	}

	public static int size(Iterable<?> items) {
		int size = 0;
		for (Iterator<?> i = items.iterator(); i.hasNext(); i.next()) {
			size++;
		}
		return size;
	}

	/**
	 * All items but the first.
	 */
	public static <T> Iterable<T> subsequent(Iterable<T> items) {
		List<T> rest = new ArrayList<T>();
		add(rest, items);
		// The copy keeps an empty input empty; otherwise the result is a subList view of the
		// private copy, so the input is not affected.
		return rest.isEmpty() ? rest : rest.subList(1, rest.size());
	}

	/**
	 * Lazy: each item is transformed when the iteration reaches it.
	 */
	public static <I, O> Iterable<O> transform(final Iterable<I> items, final Transform<? super I, ? extends O> transform) {
		return new Iterable<O>() {
			@Override
			public Iterator<O> iterator() {
				// Each iteration asks items for a fresh iterator, so the result can be iterated
				// again whenever items can.
				return Iterators.<I, O>transform(items.iterator(), transform);
			}
		};
	}

	private Iterables() {
	}
}
