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

	private Selectors() {
	}
}
