/*
 * Lets a keyed container report whether its keys come out in no particular order, insertion order
 * or sorted order, and with which comparator.
 */
package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * Something whose keys come out in a known order.
 */
public interface HasOrdering<K> {

	Ordering ordering();

	/**
	 * The comparator of a SORTED ordering, null for natural order or for the other orderings.
	 */
	Comparator<? super K> comparator();

	enum Ordering {
		UNSPECIFIED, INSERTION, SORTED
	}
}
