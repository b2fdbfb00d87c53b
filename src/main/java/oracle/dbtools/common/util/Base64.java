/*
 * Delegates to java.util.Base64's basic encoder and decoder, which add no line breaks; decoding
 * throws on characters outside the alphabet.
 */
package oracle.dbtools.common.util;

/**
 * Base64 in the standard alphabet, always on a single line.
 */
public abstract class Base64 {

	public static byte[] base64ToByteArray(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}

	public static String byteArrayToBase64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	private Base64() {
	}
}
