/*
 * Copies bytes and characters through 8192-sized buffers, reads whole streams or readers into
 * strings through Text, and offers one shared empty stream that isEmptyStream recognises by
 * identity. string(InputStream) reaches drain through an in-memory buffer.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Copies streams. Nothing here closes a stream it is given.
 */
public abstract class StreamCopy {

	/**
	 * A null stream has no bytes.
	 */
	public static long drain(InputStream in, OutputStream out) throws IOException {
		if (in == null) {
			return 0;
		}
		byte[] buffer = new byte[8192];
		long length = 0;
		// read returns -1 only at the end, so a short read just continues the loop; the returned
		// count is the sum of the bytes written.
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			out.write(buffer, 0, read);
			length += read;
		}
		return length;
	}

	/**
	 * The text as UTF-8 bytes.
	 */
	public static InputStream toInputStream(String text) throws IOException {
		return new ByteArrayInputStream(Text.getBytes(text));
	}

	/**
	 * The rest of the stream as UTF-8 text.
	 */
	public static String string(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		drain(in, bytes);
		return Text.toString(bytes.toByteArray());
	}

	/**
	 * The rest of the text of the reader.
	 */
	public static String string(Reader in) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		// A null reader throws NullPointerException here, unlike the null stream drain accepts.
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			text.append(buffer, 0, read);
		}
		return text.toString();
	}

	/**
	 * The shared stream of no bytes, told apart from other streams by identity.
	 */
	public static InputStream emptyStream() {
		return EMPTY;
	}

	public static boolean isEmptyStream(InputStream in) {
		// Identity, not content: a separate stream of zero bytes answers false here.
		return in == null || in == EMPTY;
	}

	private static final InputStream EMPTY = new ByteArrayInputStream(new byte[0]);

	private StreamCopy() {
	}
}
