/*
 * Static array helpers; the class cannot be instantiated.
 */
package oracle.dbtools.common.util;

/**
 * Array helpers.
 */
public abstract class Arrays {

	/**
	 * True when an item of the array equals the item.
	 */
	public static <T> boolean contains(T item, T[] items) {
		// A null array gives false; items compare by equals, and a null item matches a null
		// element.
		return items != null && java.util.Arrays.asList(items).contains(item);
	}

	private Arrays() {
	}
}
