/*
 * open makes a new temporary file and returns a buffered stream into it; acquire opens that file
 * for reading, and its handle's close closes the stream and then deletes the file.
 */
package oracle.dbtools.common.buffers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stages data in a temporary file, deleted when the handle is closed.
 */
class DiskBuffer implements StreamBuffer {

	@Override
	public OutputStream open() throws IOException {
		file = Buffers.tempFile();
		return new BufferedOutputStream(new FileOutputStream(file), (int) Buffers.BUFFER_SIZE);
	}

	@Override
	public BufferHandle acquire() throws IOException {
		// Copied to a final local so the handle deletes the file it opened, even if a later open
		// replaces the field.
		final File staged = file;
		return new PassThroughBuffer(new FileInputStream(staged)) {
			@Override
			public void close() throws IOException {
				super.close();
				staged.delete();
			}
		};
	}

	private File file;
}
