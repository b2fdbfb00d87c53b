/*
 * Presents a sequence of byte arrays from a Chunker as one continuous byte stream. Chunks are
 * pulled one at a time as reads reach the end of the current one, and closing the stream closes
 * the Chunker.
 */
package oracle.dbtools.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * A stream of the chunks of bytes that a chunker makes as they are read.
 */
public class ChunkedInputStream extends InputStream {

	/**
	 * Makes the chunks in turn, and is closed with the stream.
	 */
	public interface Chunker extends Iterator<byte[]>, Closeable {
	}

	public ChunkedInputStream(Chunker chunker) {
		this.chunker = chunker;
	}

	@Override
	public int read() throws IOException {
		// A loop rather than a single test, so a chunk of length zero is skipped instead of ending
		// the stream early.
		while (chunk == null || at == chunk.length) {
			if (!chunker.hasNext()) {
				return -1;
			}
			chunk = chunker.next();
			at = 0;
		}
		// Masking with 0xff maps a byte of -1 to 255, so only the end of the chunks returns -1.
		return chunk[at++] & 0xff;
	}

	@Override
	public void close() throws IOException {
		chunker.close();
	}

	private final Chunker chunker;
	private byte[] chunk;
	private int at;
}
