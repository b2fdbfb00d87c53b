/*
 * open returns the same byte stream every time; acquire takes a copy of its current contents, so
 * bytes written after acquire are not seen by that handle.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Stages data in memory.
 */
class MemoryBuffer implements StreamBuffer {

	@Override
	public OutputStream open() {
		return bytes;
	}

	@Override
	public BufferHandle acquire() {
		return new PassThroughBuffer(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
}
