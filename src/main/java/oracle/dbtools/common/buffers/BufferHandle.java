/*
 * Returned by StreamBuffer.acquire; for disk staging, close also deletes the temporary file.
 */
package oracle.dbtools.common.buffers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Access to staged data; closing it releases the data.
 */
public interface BufferHandle extends Closeable {

	InputStream getStream() throws IOException;
}
