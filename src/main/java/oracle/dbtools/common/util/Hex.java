/*
 * Decodes text of hexadecimal digit pairs into bytes, the first digit of each pair giving the high
 * four bits.
 */
package oracle.dbtools.common.util;

/**
 * Bytes written as hexadecimal digits, two to a byte.
 */
public abstract class Hex {

	/**
	 * The bytes that the digits stand for; null for null.
	 * 
	 * @throws IllegalArgumentException when the text is not pairs of hexadecimal digits.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		// An odd length such as "abc" is rejected before any byte is built.
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException(text);
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts both upper and lower case and returns -1 for anything that
			// is not a hexadecimal digit.
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException(text);
			}
			// For example, "7f" gives 7 << 4 | 15 = 127, and "ff" gives 255, which the cast stores
			// as -1.
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	private Hex() {
	}
}
