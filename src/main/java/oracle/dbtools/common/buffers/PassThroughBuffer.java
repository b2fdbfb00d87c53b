/*
 * Hands out the stream it was given and closes it on close; DiskBuffer extends it to delete its
 * file after closing.
 */
package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.InputStream;

/**
 * A handle over a stream that is read as it is, without staging.
 */
class PassThroughBuffer implements BufferHandle {

	PassThroughBuffer(InputStream in) {
		this.in = in;
	}

	@Override
	public InputStream getStream() {
		return in;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private final InputStream in;
}
