/*
 * Copies an input stream into a scratch buffer that can be replayed, or wraps a stream without
 * copying it. buffer() drains the source through NIO channels into a DiskOrMemoryBuffer, closes
 * both ends and hands back the buffer's handle. disposeOnCloseStream() ties closing that handle to
 * closing the stream that reads it.
 */
package oracle.dbtools.common.buffers;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import oracle.dbtools.common.util.Closeables;

public class Buffers {

	public static BufferHandle buffer(InputStream is) throws IOException {

		OutputStream os = null;

		try {
			StreamBuffer buffer = newBuffer();
			os = buffer.open();

			drain(is, os);

			is.close();
			// Setting os to null after a successful close stops the finally block from closing it
			// again; if drain or a close throws, os is still set and the finally block closes it.
			os.close(); os = null;

			return buffer.acquire();
		} finally {
			Closeables.close(os);
		}
	}

	public static InputStream disposeOnCloseStream(final BufferHandle handle) throws IOException {

		return new FilterInputStream(handle.getStream()) {
			@Override
			public void close() throws IOException {
				// The wrapped stream is closed first and the handle only after it, so the handle
				// outlives every read through this stream.
				super.close();
				handle.close();
			}
		};
	}

	public static StreamBuffer newBuffer() {
		return new DiskOrMemoryBuffer();
	}

	public static StreamBuffer newBuffer(Storage storage) {
		// Any value other than DISK, including RAM and null, yields an in-memory buffer.
		if (Storage.DISK == storage) {
			return new DiskBuffer();
		} else {
			return new MemoryBuffer();
		}
	}

	public static BufferHandle passThrough(InputStream is) throws IOException {
		return new PassThroughBuffer(is);
	}

	static final long BUFFER_SIZE = 4096;

	static File tempFile() throws IOException {
		return File.createTempFile("alfa-stage", "alfa");
	}

	private static long drain(InputStream is, OutputStream os) throws IOException {
		ReadableByteChannel inputChannel = Channels.newChannel(is);
		WritableByteChannel outputChannel = Channels.newChannel(os);

		return drain(inputChannel, outputChannel);
	}

	private static long drain(ReadableByteChannel inputChannel, WritableByteChannel outputChannel) throws IOException {

		long length = 0;
		ByteBuffer bb = ByteBuffer.allocate(65536);

		// A channel write may take only part of the buffer; compact moves the unwritten bytes to
		// the front so the next read appends after them instead of overwriting them.
		while (inputChannel.read(bb) != -1) {
			bb.flip();
			length += bb.limit();
			outputChannel.write(bb);
			bb.compact();
		}

		// Drain
		bb.flip();
		// After end of input the leftover bytes are flipped for reading and written in a loop
		// until none remain.
		while (bb.hasRemaining()) {
			outputChannel.write(bb);
		}

		return length;
	}

	static enum Storage {DISK, RAM}
}
