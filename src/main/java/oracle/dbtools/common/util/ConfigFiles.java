/*
 * Moves java.util.Properties between files, streams and sorted arrays. The file methods pick the
 * plain or XML format from the file name through isXml. Load reads through the stream overload,
 * and save writes through Files.outputStream, each closing its stream in a finally block. asArray
 * and toInputStream give copies of the properties in memory.
 */
package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads and writes configuration files: Java properties, in the XML format when their name ends
 * in ".xml".
 */
public abstract class ConfigFiles {

	/**
	 * A copy of the properties, sorted by key.
	 */
	public static AssociativeArray<String, String> asArray(Properties properties) {
		// The TreeMap sorts the keys; stringPropertyNames includes defaults and skips entries
		// whose key or value is not a String.
		TreeMap<String, String> values = new TreeMap<String, String>();
		for (String name : properties.stringPropertyNames()) {
			values.put(name, properties.getProperty(name));
		}
		return AssociativeArrays.fromMap(values);
	}

	public static void load(Properties properties, InputStream in, boolean xml) throws IOException {
		if (xml) {
			properties.loadFromXML(in);
		} else {
			properties.load(in);
		}
	}

	/**
	 * A file that does not exist loads nothing.
	 */
	public static void load(Properties properties, File file) throws IOException {
		// isFile is false both for a missing path and for a folder, so either leaves the
		// properties unchanged.
		if (!file.isFile()) {
			return;
		}
		InputStream in = Files.inputStream(file);
		try {
			load(properties, in, isXml(file));
		} finally {
			// Runs even when loading throws, so the file is not left open.
			Closeables.close(in);
		}
	}

	/**
	 * Creates the missing parent folders of the file first.
	 */
	public static void save(Properties properties, File file) throws IOException {
		OutputStream out = Files.outputStream(file);
		try {
			if (isXml(file)) {
				properties.storeToXML(out, null);
			} else {
				properties.store(out, null);
			}
		} finally {
			Closeables.close(out);
		}
	}

	/**
	 * The properties as an XML properties file.
	 */
	public static InputStream toInputStream(Properties properties) throws IOException {
		// Written to memory, so no file is touched, and the XML format is always used regardless
		// of any name.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		properties.storeToXML(bytes, null);
		return new java.io.ByteArrayInputStream(bytes.toByteArray());
	}

	private static boolean isXml(File file) {
		// The test is case-sensitive: a name ending in ".XML" is read and written in the plain
		// format.
		return file.getName().endsWith(".xml");
	}

	private ConfigFiles() {
	}
}
