package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build a zip or jar file in memory. The internals of a jar are based on zip, so this can also be
 * used for jars.
 * 
 */
public class ZipBuilder
{

	/**
	 * The storage method, mapped onto the {@link ZipOutputStream} method constants.
	 */
	public static enum StorageMethod
	{
		/** Items are stored, uncompressed */
		STORED,
		/** Items are stored but compressed */
		DEFLATED,
	}

	/**
	 * The maximum compression level.
	 */
	public static final int MAX_COMPRESSION = 9;

	/**
	 * Create a new Zip builder.
	 */
	private ZipBuilder()
	{
		// Default to maximum compression
		storageMethod(StorageMethod.DEFLATED);
		// Field initializers run before this body, so zip already exists here. Level 9 is the
		// highest level ZipOutputStream accepts and only affects DEFLATED entries.
		compressionLevel(MAX_COMPRESSION);
	}

	/**
	 * Return a new builder for the zip/jar.
	 * 
	 * @return The zip builder.
	 */
	public static ZipBuilder builder()
	{
		return new ZipBuilder();
	}

	/**
	 * If the storage method is {@link StorageMethod#DEFLATED} then the compression level is the
	 * configured level used to compress the content. See {@link ZipOutputStream#setLevel(int)}.
	 * 
	 * @param level The compression level.
	 * @return The builder.
	 */
	public ZipBuilder compressionLevel( int level)
	{
		// ZipOutputStream.setLevel rejects levels outside -1..9 with IllegalArgumentException. The
		// level applies to entries started after this call.
		zip.setLevel(level);
		return this;
	}

	/**
	 * The storage method. See {@link ZipOutputStream}.
	 * 
	 * @param storageMethod The storage method.
	 * @return The builder.
	 */
	public ZipBuilder storageMethod( StorageMethod storageMethod)
	{
		stored = storageMethod == StorageMethod.STORED;
		if (stored)
		{
			zip.setMethod(ZipOutputStream.STORED);
		}
		else
		{
			zip.setMethod(ZipOutputStream.DEFLATED);
		}
		return this;
	}

	/**
	 * Adds an entry to the zip file with the given name and content stream. Often the name
	 * corresponds to the path that the file would have if unpacked from the zip file, but this does
	 * not have to be so.
	 * 
	 * @param name The name of the entry.
	 * @param in The content stream.
	 * @return The builder.
	 * @throws IOException An IO error occurred.
	 */
	public ZipBuilder addEntry( String name, InputStream in) throws IOException
	{
		// Each entry must be opened, filled and closed in this order before the next one is
		// started. A name that was already added makes putNextEntry throw ZipException.
		ZipEntry entry = new ZipEntry(name);
		if (stored)
		{
			// A stored entry must give its size and checksum before its content.
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			StreamCopy.drain(in, content);
			byte[] bytes = content.toByteArray();
			CRC32 crc = new CRC32();
			crc.update(bytes);
			entry.setSize(bytes.length);
			entry.setCrc(crc.getValue());
			in = new ByteArrayInputStream(bytes);
		}
		zip.putNextEntry(entry);
		StreamCopy.drain(in, zip);
		zip.closeEntry();
		// The name is recorded only after the entry was written without error, so the table of
		// contents lists only completed entries.
		toc.add(name);
		return this;
	}

	/**
	 * The list of entries in the builder, in insertion order. This is a table of contents.
	 * 
	 * @return The table of contents.
	 */
	@Override
	public String toString()
	{
		return Iterables.join(toc, ", ");
	}

	/**
	 * The zip file as an in-memory input stream. The zip is closed, so no additional zip entries
	 * are allowed.
	 * 
	 * @return The input stream.
	 * @throws IOException An IO error occurred.
	 */
	public InputStream build() throws IOException
	{
		// Closing the zip stream writes the central directory. Until then the bytes are not a
		// complete archive, and after it no entry can be added.
		Closeables.close(zip);
		// toByteArray returns a copy, so the stream does not share the builder's buffer.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * The zip file as a {@link ZipInputStream}. The zip is closed, so no additional zip entries are
	 * allowed.
	 * 
	 * @return The input stream.
	 * @throws IOException An IO error occurred.
	 */
	public ZipInputStream buildZipInputStream() throws IOException
	{
		return new ZipInputStream(build());
	}

	/**
	 * The in-memory zip file as bytes.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * The zip stream writing into {@link #bytes}.
	 */
	private final ZipOutputStream zip = new ZipOutputStream(bytes);

	/**
	 * A table of contents of added entry names in insertion order.
	 */
	private final List<String> toc = new ArrayList<String>();

	/**
	 * Whether entries are stored uncompressed, see {@link #storageMethod(StorageMethod)}.
	 */
	private boolean stored;

}
