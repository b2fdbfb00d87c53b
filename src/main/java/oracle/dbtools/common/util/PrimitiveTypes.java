/*
 * Converts a value or its text to a requested type. Both valueOf methods go through convert, which
 * returns values already of the type unchanged and otherwise parses the value's toString text for
 * a fixed set of types.
 */
package oracle.dbtools.common.util;

/**
 * Conversion of text to the simple types that command-line parameters and settings declare.
 */
public abstract class PrimitiveTypes {

	/**
	 * Null text gives null. String and Object types take the text as it is.
	 */
	public static <T> T valueOf(String text, Class<T> type) {
		return valueOf((Object) text, type);
	}

	/**
	 * A value of the type is returned as it is; any other value is converted from its text.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T valueOf(Object value, Class<T> type) {
		return (T) convert(value, type);
	}

	private static Object convert(Object value, Class<?> type) {
		// int.class and the other primitive classes match no object, so an Integer asked for as
		// int.class is parsed again from its text.
		if (value == null || type.isInstance(value) || type == Object.class) {
			return value;
		}
		String text = value.toString();
		if (type == String.class) {
			return text;
		}
		if (type == Integer.class || type == int.class) {
			// Trimmed first, so " 42 " gives 42; text that is not a number throws
			// NumberFormatException.
			return Integer.valueOf(text.trim());
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text.trim());
		}
		if (type == Boolean.class || type == boolean.class) {
			// Boolean.valueOf never fails: anything other than "true" in any case gives false, so
			// "yes" gives false.
			return Boolean.valueOf(text.trim());
		}
		if (type == java.math.BigInteger.class) {
			return new java.math.BigInteger(text.trim());
		}
		// Any other target type is rejected, with the type's name as the message.
		throw new IllegalArgumentException(type.getName());
	}

	/**
	 * The text of a value; null for null.
	 */
	public static String string(Object value) {
		return value == null ? null : value.toString();
	}

	private PrimitiveTypes() {
	}
}
