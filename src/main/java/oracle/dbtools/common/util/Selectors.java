/*
 * Builds Selector instances: one matching a fixed string without regard to case, and one that
 * combines others with a logical and.
 */
package oracle.dbtools.common.util;

/**
 * Common selectors.
 */
public abstract class Selectors {

	public static Selector<String> equalsIgnoreCase(final String text) {
		return new Selector<String>() {
			@Override
			public Boolean apply(String item) {
				return text.equalsIgnoreCase(item);
			}
		};
	}

	/**
	 * Selects what all the selectors select.
	 */
	@SafeVarargs
	public static <T> Selector<T> and(final Selector<T>... selectors) {
		return new Selector<T>() {
			@Override
			public Boolean apply(T item) {
				for (Selector<T> selector : selectors) {
					// Stops at the first selector that answers false; with no selectors the result
					// is true.
					if (!selector.apply(item)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	private Selectors() {
	}
}
