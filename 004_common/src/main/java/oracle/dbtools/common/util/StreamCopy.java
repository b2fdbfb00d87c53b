package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams. Nothing here closes a stream it is given.
 */
public abstract class StreamCopy {

	public static long drain(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long length = 0;
		for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
			out.write(buffer, 0, read);
			length += read;
		}
		return length;
	}

	/**
	 * The text as UTF-8 bytes.
	 */
	public static InputStream toInputStream(String text) {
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

	private StreamCopy() {
	}
}
