/*
 * Converts a password to Base64 of its bytes from Text.getBytes, and back again, so comingIn
 * exactly reverses goingOut. The "@" prefix is neither added nor removed here.
 */
package oracle.dbtools.common.util;

/**
 * The reversible encoding of passwords kept in configuration files, where they are stored as "@"
 * followed by the encoded text.
 */
public abstract class Passwords {

	public static String goingOut(String password) {
		return goingOut(password.toCharArray());
	}

	public static String goingOut(char[] password) {
		return java.util.Base64.getEncoder().encodeToString(Text.getBytes(new String(password)));
	}

	/**
	 * The password that goingOut encoded.
	 */
	public static String comingIn(String encoded) {
		// The Base64 decoder throws IllegalArgumentException for text that is not Base64.
		return Text.toString(java.util.Base64.getDecoder().decode(encoded));
	}

	private Passwords() {
	}
}
