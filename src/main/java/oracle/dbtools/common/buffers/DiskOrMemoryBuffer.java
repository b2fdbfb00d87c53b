/*
 * Writes go to a MemoryBuffer until one would take the running total past the limit; then the
 * bytes so far are copied into a DiskBuffer and all later writes go there. acquire reads from
 * whichever of the two holds the data.
 */
package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.OutputStream;

import oracle.dbtools.common.util.StreamCopy;

/**
 * Stages data in memory until it grows past Buffers.BUFFER_SIZE, then in a temporary file.
 */
class DiskOrMemoryBuffer implements StreamBuffer {

	@Override
	public OutputStream open() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// E.g. with a limit of 100 and 80 bytes written, a 30-byte write spills: the 80
				// bytes move to disk, then the 30 follow; a total of exactly the limit stays in
				// memory.
				if (disk == null && size + len > Buffers.BUFFER_SIZE) {
					disk = new DiskBuffer();
					out.flush();
					OutputStream file = disk.open();
					// Copies the memory contents taken at this moment, i.e. everything written
					// before the current write.
					StreamCopy.drain(memory.acquire().getStream(), file);
					out = file;
				}
				out.write(b, off, len);
				size += len;
			}

			@Override
			public void close() throws IOException {
				out.close();
			}

			// Counts the bytes written through this stream; only it decides when to spill.
			private long size;
		};
	}

	@Override
	public BufferHandle acquire() throws IOException {
		return disk == null ? memory.acquire() : disk.acquire();
	}

	private final MemoryBuffer memory = new MemoryBuffer();
	private DiskBuffer disk;
	private OutputStream out = memory.open();
}
