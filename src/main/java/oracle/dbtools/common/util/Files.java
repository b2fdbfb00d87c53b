/*
 * Wraps java.io file construction and streams and adds folder handling. Output streams create
 * missing parent folders first, delete recurses through a folder tree bottom-up, and
 * createTempFolder places a new folder under a given parent.
 */
package oracle.dbtools.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * File helpers.
 */
public abstract class Files {

	public static File file(URI uri) {
		return new File(uri);
	}

	public static File file(File parent, String child) {
		return new File(parent, child);
	}

	public static File file(String path) {
		return new File(path);
	}

	public static InputStream inputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Creates the missing parent folders of the file first.
	 */
	public static OutputStream outputStream(File file) throws IOException {
		// The absolute file is used so that a bare relative name such as "x.txt" still has a
		// parent, the working folder.
		File parent = file.getAbsoluteFile().getParentFile();
		// The exception is thrown only when the folder is still missing after mkdirs, and its
		// message is the folder's path.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException(parent.getAbsolutePath());
		}
		return new FileOutputStream(file);
	}

	/**
	 * Deletes a file, or a folder with all that it holds.
	 */
	public static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// The result of delete is not checked, so an entry that cannot be deleted stays in place
		// without an error, and its parent folder then stays too.
		file.delete();
	}

	/**
	 * A new, empty folder in the parent folder (made when missing), named with the prefix and a
	 * number.
	 */
	public static File createTempFolder(File parent, String prefix) throws IOException {
		// The result of mkdirs is not checked; if the folder is still missing, createTempDirectory
		// throws.
		parent.mkdirs();
		return java.nio.file.Files.createTempDirectory(parent.toPath(), prefix).toFile();
	}

	private Files() {
	}
}
