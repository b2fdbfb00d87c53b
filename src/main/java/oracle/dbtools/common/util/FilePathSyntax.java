/*
 * Validates a request path in two passes over its decoded form: first a scan for forbidden
 * characters, then a check of each slash-separated segment.
 */
package oracle.dbtools.common.util;

/**
 * Checks the path of a request: no control characters, no backslash, no "." or ".." segment
 * (also percent-encoded), no characters that URI templates use ({, }).
 */
public abstract class FilePathSyntax {

	public static boolean isValid(String path, boolean allowNull) {
		if (path == null) {
			return allowNull;
		}
		// The checks run on the decoded text, so a percent-encoded dot segment or backslash is
		// caught like its plain form.
		String decoded = URLEncoding.decode(path);
		for (int i = 0; i < decoded.length(); i++) {
			char c = decoded.charAt(i);
			if (c < 0x20 || c == 0x7f || c == '\\' || c == '{' || c == '}') {
				return false;
			}
		}
		// A limit of -1 keeps trailing empty segments; empty segments pass, so "a//b" and "a/.b"
		// are valid while "a/./b" is not.
		for (String segment : decoded.split("/", -1)) {
			if (segment.equals(".") || segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	private FilePathSyntax() {
	}
}
