/*
 * Implemented by memory, disk and spill-over staging, so callers need not know which one keeps the
 * bytes.
 */
package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stages data: written through the stream that open returns, read back through the handle that
 * acquire returns once that stream is closed.
 */
public interface StreamBuffer {

	OutputStream open() throws IOException;

	BufferHandle acquire() throws IOException;
}
