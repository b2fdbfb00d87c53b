package oracle.dbtools.common.util;

/**
 * Conversion of text to the simple types that command-line parameters and settings declare.
 */
public abstract class PrimitiveTypes {

	/**
	 * Null text gives null. String and Object types take the text as it is.
	 */
	public static Object valueOf(String text, Class<?> type) {
		if (text == null || type == String.class || type == Object.class) {
			return text;
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text.trim());
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text.trim());
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text.trim());
		}
		throw new IllegalArgumentException(type.getName());
	}

	private PrimitiveTypes() {
	}
}
