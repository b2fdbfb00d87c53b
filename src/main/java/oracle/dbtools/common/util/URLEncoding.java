/*
 * Encodes text byte by byte after Text.getBytes, keeping ASCII letters, digits, -._~ and any
 * characters passed as keep, and writing every other byte as %XX in upper-case hex; decode
 * reverses this at the byte level.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Percent-encoding of URL parts, in UTF-8. Unlike form encoding, '+' and space are not swapped.
 */
public abstract class URLEncoding {

	/**
	 * Replaces every %XX escape by its byte; the bytes are read as UTF-8.
	 */
	public static String decode(String text) {
		if (text == null || text.indexOf('%') == -1) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] raw = Text.getBytes(text);
		for (int i = 0; i < raw.length; i++) {
			// A % without two hex digits after it, as in 100%, is copied as it is; both cases of
			// hex digits are accepted.
			if (raw[i] == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
				bytes.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
				i += 2;
			} else {
				bytes.write(raw[i]);
			}
		}
		return Text.toString(bytes.toByteArray());
	}

	/**
	 * Escapes every character but the unreserved ones of RFC 3986.
	 */
	public static String encode(String text) {
		return encode(text, "");
	}

	/**
	 * Like encode, but keeps the '/' between path segments.
	 */
	public static String encodePath(String path) {
		return encode(path, "/");
	}

	private static String encode(String text, String keep) {
		StringBuilder b = new StringBuilder();
		for (byte c : Text.getBytes(text)) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) != -1 || keep.indexOf(c) != -1) {
				b.append((char) c);
			} else {
				// Bytes are signed, so the masks undo sign extension: byte 0xC3 is -61, and (-61
				// >> 4) & 0xF = 12 and -61 & 0xF = 3, giving %C3.
				b.append('%').append(HEX.charAt((c >> 4) & 0xF)).append(HEX.charAt(c & 0xF));
			}
		}
		return b.toString();
	}

	private static int hex(byte c) {
		return Character.digit(c, 16);
	}

	private static final String HEX = "0123456789ABCDEF";

	private URLEncoding() {
	}
}
