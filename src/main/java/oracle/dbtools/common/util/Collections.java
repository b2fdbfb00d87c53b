/*
 * Provides a reverse iterator that walks a ListIterator backwards, and a bulk remove driven by an
 * iterator.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Helpers for collections.
 */
public abstract class Collections {

	/**
	 * The items of the list, last first.
	 */
	public static <T> Iterator<T> reverseIterator(List<T> list) {
		// Starting at size puts the cursor after the last item, so the first previous returns it;
		// an empty list gives an iterator with no items.
		final ListIterator<T> items = list.listIterator(list.size());
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return items.hasPrevious();
			}

			@Override
			public T next() {
				return items.previous();
			}

			@Override
			public void remove() {
				// Removes the item that the last next returned, since ListIterator.remove acts on
				// the item that previous returned.
				items.remove();
			}
		};
	}

	/**
	 * Removes each of the items from the collection.
	 */
	public static <T> void removeAll(java.util.Collection<T> collection, Iterator<T> items) {
		while (items.hasNext()) {
			collection.remove(items.next());
		}
	}

	private Collections() {
	}
}
