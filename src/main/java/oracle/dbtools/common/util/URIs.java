package oracle.dbtools.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;

/**
 * URI helpers.
 * 
 */
public abstract class URIs
{

	/**
	 * Not instantiable.
	 */
	private URIs()
	{
		// Do nothing.
	}

	/**
	 * Thrown when a URI is not well-formed.
	 * 
	 */
	public static class IllegalURIException extends RuntimeException implements TranslatableException
	{

		/** Serialization version */
		private static final long serialVersionUID = -2655880863766154319L;

		/** The original URI */
		private final String uri;

		/** The message */
		private final TranslatableMessage msg;

		/**
		 * Construct with a reason and a URI.
		 * 
		 * @param reason A text reason.
		 * @param uri The bad URI.
		 */
		private IllegalURIException( String reason, String uri)
		{
			// A position of -1 selects the "URIs.0" message, which has no position.
			this(reason, uri, -1);
		}

		/**
		 * Construct with a reason and a URI.
		 * 
		 * @param reason A text reason.
		 * @param uri The bad URI.
		 * @param position The position within the URI (maybe -1 meaning no specific position)
		 */
		private IllegalURIException( String reason, String uri, int position)
		{
			this.uri = uri;
			if (position < 0)
			{
				msg = new TranslatableMessage(CommonMessages.class, "URIs.0", "The URI is not well-formed, reason: {0}", reason);
			}
			else
			{
				msg = new TranslatableMessage(CommonMessages.class, "URIs.1", "The URI is not well-formed, reason: {0} at position: {1}",
					reason, position);
			}
		}

		/**
		 * Construct from an existing {@link URISyntaxException}.
		 * 
		 * @param e The URI syntax exception.
		 */
		private IllegalURIException( URISyntaxException e)
		{
			// URISyntaxException.getIndex() is -1 when no position is known, which also selects
			// the message without a position.
			this(e.getReason(), e.getInput(), e.getIndex());
			// The cause is attached after construction because no superclass constructor taking a
			// cause is called. This is what chains the syntax exception into stack traces.
			super.initCause(e);
		}

		/**
		 * The human readable detail message.
		 * 
		 * @return The message.
		 */
		@Override
		public String getMessage()
		{
			return msg.toString();
		}

		/**
		 * Returns the translatable message.
		 * 
		 * @return the translatable message.
		 */
		@Override
		public TranslatableMessage getTranslatableMessage()
		{
			return msg;
		}

		/**
		 * The invalid URI.
		 * 
		 * @return The URI text.
		 */
		public String uri()
		{
			return uri;
		}

	}

	/**
	 * URI status.
	 * 
	 */
	public enum Status
	{
		/** Does not exist */
		DOES_NOT_EXIST,
		/** Exists as a file */
		FILE,
		/** Exists as a folder */
		FOLDER,
	}

	/**
	 * Create a URI from the text. Unwise characters are escaped, repeated slashes are collapsed and
	 * Windows drive paths become file URIs.
	 * 
	 * @param text The text.
	 * @return The URI.
	 * @throws IllegalURIException If the URI is not well-formed.
	 */
	public static URI create( String text) throws IllegalURIException
	{
		// A null text gives a null URI rather than an exception.
		if (text == null)
		{
			return null;
		}
		try
		{
			return new URI(normalize(text));
		}
		catch (URISyntaxException e)
		{
			throw illegalUri(e);
		}
	}

	/**
	 * True if the URI exists, false otherwise.
	 * 
	 * @param uri The URI.
	 * @return True if exists.
	 */
	public static boolean exists( URI uri)
	{
		return status(uri) != Status.DOES_NOT_EXIST;
	}

	/**
	 * Handle the syntax exception, called by all URI parses.
	 * 
	 * @param e The syntax exception.
	 * @return Never returns normally.
	 * @throws IllegalURIException The classified URI.
	 */
	public static IllegalURIException illegalUri( URISyntaxException e)
	{
		// This always throws. The return type lets callers write "throw illegalUri(e)" so the
		// compiler sees the branch end.
		throw new URIs.IllegalURIException(e);
	}

	/**
	 * An input stream on the URI.
	 * 
	 * @param uri The URI.
	 * @return The stream.
	 * @throws IOException An IO error occurred.
	 */
	public static InputStream inputStream( URI uri) throws IOException
	{
		if (URIs.FILE_SCHEME.equals(uri.getScheme()))
		{
			return Files.inputStream(Files.file(uri));
		}
		URL url = uri.toURL();
		return url.openStream();
	}

	/**
	 * True if the URI refers to a folder, whether or not it exists. A folder ends with a "/".
	 * 
	 * @param uri The URI, maybe {@code null}.
	 * @return True if a folder.
	 */
	public static boolean isFolder( URI uri)
	{
		if (uri != null)
		{
			if (uri.isOpaque())
			{
				// Opaque URIs such as "jar:file:/a.jar!/dir/" have no path, so the scheme-specific
				// part is checked instead.
				return uri.getSchemeSpecificPart().endsWith(PATH_SEPARATOR);
			}
			else
			{
				return uri.getPath().endsWith(PATH_SEPARATOR);
			}
		}

		return false;
	}

	/**
	 * The path component. For archive schemes (JAR, Zip and Classloader JAR) this is the path
	 * within the archive, which is {@code /} if none is given.
	 * 
	 * @param uri The URI to extract the path from.
	 * @return The extracted path.
	 */
	public static String path( URI uri)
	{
		if (isJarUri(uri))
		{
			Pair<URI, URI> parts = parseJarUri(uri);
			return parts.second().getPath();
		}
		else
		{
			return uri.getPath();
		}
	}

	/**
	 * The portion of the request URI that is after the request context and before the query string,
	 * with everything hex decoded.
	 * 
	 * @param contextPath The servlet root context path.
	 * @param uri The request URI as an encoded string.
	 * @return The hex decoded path info.
	 */
	public static String pathInfo( String contextPath, String uri)
	{
		return pathInfo(contextPath, create(uri));
	}

	/**
	 * The portion of the request URI that is after the request context and before the query string,
	 * with everything hex decoded.
	 * 
	 * @param contextPath The servlet root context path.
	 * @param uri The request URI.
	 * @return The hex decoded path info.
	 */
	public static String pathInfo( String contextPath, URI uri)
	{
		String pathInfo = null;
		if (uri != null && !uri.isOpaque())
		{
			String path = uri.getRawPath();
			// The raw, still-encoded path is compared, so contextPath must be in encoded form.
			// Decoding happens only after the prefix is removed. A non-matching prefix gives null.
			if (path.startsWith(contextPath))
			{
				path = path.substring(contextPath.length());
				pathInfo = URLEncoding.decode(path);
			}
		}
		return pathInfo;
	}

	/**
	 * The relative path that gets from {@code base} to {@code path}. The path must be under the
	 * base or {@code null} is returned - this is important to ensure that paths can't escape.
	 * 
	 * @param base The base URI.
	 * @param path The path to relativize.
	 * @return The relative path URI, maybe {@code null}.
	 */
	public static String relativeTo( String base, String path)
	{
		return relativeTo(URIs.create(base), URIs.create(path));
	}

	/**
	 * The relative path that gets from {@code base} to {@code path}. The path must be under the
	 * base or {@code null} is returned - this is important to ensure that paths can't escape.
	 * 
	 * @param base The base URI.
	 * @param path The path to relativize.
	 * @return The relative path URI, encoded as {@link URI#toASCIIString()} (unlike
	 *         {@link URLEncoding}), maybe {@code null}.
	 */
	public static String relativeTo( URI base, URI path)
	{
		URI resolved = resolve(base, path);
		// The resolved URI may have climbed out of base through "..". It is checked before
		// relativizing, so anything outside base gives null.
		if (within(base, resolved))
		{
			URI relativePath = base.relativize(resolved);
			return relativePath.toASCIIString();
		}
		return null;
	}

	/**
	 * Resolve {@code path} against {@code base}.
	 * 
	 * @param base The base.
	 * @param path The path.
	 * @return The resolved path.
	 */
	public static URI resolve( URI base, String path)
	{
		URI pathUri = URIs.create(URIs.normalize(path));
		return resolve(base, pathUri);
	}

	/**
	 * Resolve {@code path} against {@code base}.
	 * 
	 * @param base The base.
	 * @param path The path.
	 * @return The resolved path.
	 */
	public static URI resolve( URI base, URI path)
	{
		// If the base URI path is empty then make it "/"...
		base = normalizeBase(base);
		// A null or empty path returns the normalized base itself.
		if (NullOrEmpty.nullOrEmpty(path))
		{
			return base;
		}
		else if (isJarUri(base))
		{
			return resolveJarUri(base, path);
		}
		else
		{
			return base.resolve(path);
		}
	}

	/**
	 * Returns the status of the URI as a file, folder or not existing.
	 * 
	 * @param uri The URI to examine.
	 * @return The status of the URI.
	 */
	public static Status status( URI uri)
	{
		Status status = Status.DOES_NOT_EXIST;
		InputStream in = null;
		try
		{
			String scheme = uri.getScheme();
			if (scheme != null)
			{
				// The scheme is lower-cased so that "FILE:" is treated like "file:".
				scheme = scheme.toLowerCase();
			}
			if (FILE_SCHEME.equals(scheme))
			{
				return fileExists(uri);
			}
			else if (isJarUri(uri))
			{
				return jarExists(uri);
			}
			else
			{
				// For other schemes, existence is probed by opening a stream. File or folder is
				// then decided only by a trailing slash.
				URLConnection conn = uri.toURL().openConnection();
				if (conn == null)
				{
					return status;
				}
				in = conn.getInputStream();
				if (in == null)
				{
					return status;
				}
				if (uri.toString().endsWith(PATH_SEPARATOR))
				{
					return Status.FOLDER;
				}
				else
				{
					return Status.FILE;
				}
			}
		}
		catch (IOException e)
		{
			status = Status.DOES_NOT_EXIST;
		}
		finally
		{
			// This close also covers the returns taken inside the try block.
			Closeables.close(in);
		}
		return status;
	}

	/**
	 * Returns true if {@code uri} is either equal to or a descendant of {@code parent}.
	 * 
	 * @param parent The potential parent URI.
	 * @param uri The URI to check.
	 * @return True if {@code uri} is within {@code parent}, false otherwise.
	 */
	public static boolean within( URI parent, URI uri)
	{
		if (isJarUri(parent) && isJarUri(uri))
		{
			return withinJarUri(parent, uri);
		}
		else if (isPathUri(parent) && isPathUri(uri))
		{
			return withinPathUri(parent, uri);
		}
		else if (parent.isAbsolute() && uri.isAbsolute())
		{
			// URI.relativize returns its argument unchanged when the parent is not a prefix. A
			// still-absolute result therefore means uri lies outside parent.
			return !parent.relativize(uri).isAbsolute();
		}

		return false;
	}

	private static Status fileExists( URI uri)
	{
		File f = Files.file(uri);
		if (f.exists())
		{
			if (f.isDirectory())
			{
				return Status.FOLDER;
			}
			else
			{
				return Status.FILE;
			}
		}
		else
		{
			return Status.DOES_NOT_EXIST;
		}
	}

	private static boolean isJarUri( URI uri)
	{
		String scheme = uri.getScheme();
		if (scheme != null)
		{
			scheme = scheme.toLowerCase();
		}
		return JAR_SCHEME.equals(scheme) || ZIP_SCHEME.equals(scheme) || JARCL_SCHEME.equals(scheme);
	}

	/**
	 * A path URI has no scheme and a defined path portion.
	 * 
	 * @param uri The URI.
	 * @return True if relative URI, false otherwise.
	 */
	private static boolean isPathUri( URI uri)
	{
		return uri.getScheme() == null && uri.getPath() != null;
	}

	/**
	 * Whether the path within a jar URI exists either as a directory or a file.
	 * 
	 * @param jarUri The jar URI.
	 * @return FOLDER if it exists as a directory, FILE if it exists as a file and DOES_NOT_EXIST
	 *         otherwise.
	 */
	private static Status jarExists( URI jarUri) throws IOException
	{
		Pair<URI, URI> parsed = parseJarUri(jarUri);
		URI jarPath = parsed.first();
		URI withinJarPath = parsed.second();
		// If the slash is there then we only need to check for a folder.
		if (withinJarPath.toString().endsWith(PATH_SEPARATOR))
		{
			return jarExists(jarPath, withinJarPath);
		}
		else
		{
			// First try it as a folder by adding a slash, then as a file.
			Status status = jarExists(jarPath, URIs.create(withinJarPath.toASCIIString() + PATH_SEPARATOR));
			if (Status.DOES_NOT_EXIST == status)
			{
				status = jarExists(jarPath, withinJarPath);
			}
			return status;
		}
	}

	/**
	 * Whether a path within a jar file exists either as a directory or a file.
	 * 
	 * @param jarPath The base prefix URI (to the jar file).
	 * @param withinJarPath The URI within the Jar file (or zip) to examine.
	 * @return FOLDER if it exists as a directory, FILE if it exists as a file and DOES_NOT_EXIST
	 *         otherwise.
	 */
	private static Status jarExists( URI jarPath, URI withinJarPath) throws IOException
	{
		URI uri = resolveJarUri(jarPath, withinJarPath);
		URLConnection conn = null;
		try
		{
			conn = uri.toURL().openConnection();
		}
		catch (FileNotFoundException e)
		{
			return Status.DOES_NOT_EXIST;
		}
		if (conn != null)
		{
			if (conn instanceof JarURLConnection)
			{
				JarURLConnection jar = (JarURLConnection) conn;
				JarEntry entry = null;
				try
				{
					// getJarEntry opens the archive and throws IOException when the archive or the
					// entry cannot be found.
					entry = jar.getJarEntry();
				}
				// zip file not found ...
				catch (IOException e)
				{
					return Status.DOES_NOT_EXIST;
				}

				// The entry is null when the URL names the archive itself rather than an entry in
				// it.
				if (entry == null)
				{
					return Status.DOES_NOT_EXIST;
				}
				if (entry.isDirectory())
				{
					return Status.FOLDER;
				}
				else
				{
					return Status.FILE;
				}
			}
			else
			{
				InputStream in = null;
				try
				{
					in = conn.getInputStream();
					if (in != null)
					{
						// Connections that are not jar connections cannot report entry types, so
						// the trailing slash decides.
						if (isFolder(uri))
						{
							return Status.FOLDER;
						}
						else
						{
							return Status.FILE;
						}
					}
				}
				catch (IOException e)
				{
					return Status.DOES_NOT_EXIST;
				}
				finally
				{
					Closeables.close(in);
				}
			}
		}
		return Status.DOES_NOT_EXIST;
	}

	/**
	 * The string with unwise URI characters escaped and path characters normalized (Windows drive
	 * paths for example).
	 * 
	 * @param text The raw text.
	 * @return The text with escaped characters.
	 */
	private static String normalize( String text)
	{
		// Backslashes become slashes first, or the loop below would escape them.
		text = text.replace('\\', '/').replaceAll("([^:]/)/+", "$1");
		// UNWISE and ESCAPED are parallel arrays; index i of one maps to index i of the other.
		for (int i = 0; i < UNWISE.length; i++)
		{
			text = text.replace(UNWISE[i], ESCAPED[i]);
		}
		// A drive path such as "c:/dir" becomes "file:/C:/dir". It must be longer than 3
		// characters, so a bare "c:/" is left as is.
		if (text.length() > 3 && text.charAt(1) == ':' && text.charAt(2) == '/')
		{
			char driveLetter = Character.toUpperCase(text.charAt(0));
			if (driveLetter >= 'A' && driveLetter <= 'Z')
			{
				StringBuilder b = new StringBuilder(text.length() + 1);
				b.append(URIs.FILE_SCHEME);
				b.append(":/");
				b.append(driveLetter);
				b.append(text.substring(1));
				text = b.toString();
			}
		}
		// A drive path preceded by a slash, e.g. "/C:/..."
		else if (text.length() > 4 && text.charAt(0) == '/' && text.charAt(2) == ':' && text.charAt(3) == '/')
		{
			// For example, "/c:/dir" becomes "file:/C:/dir".
			char driveLetter = Character.toUpperCase(text.charAt(1));
			if (driveLetter >= 'A' && driveLetter <= 'Z')
			{
				StringBuilder b = new StringBuilder(text.length() + 1);
				b.append(URIs.FILE_SCHEME);
				b.append(":/");
				b.append(driveLetter);
				b.append(text.substring(2));
				text = b.toString();
			}
		}
		return text;
	}

	private static URI normalizeBase( URI base)
	{
		if (base.isOpaque() || (base.getPath() != null && !base.getPath().isEmpty()))
		{
			return base;
		}
		else
		{
			return base.resolve(PATH_SEPARATOR);
		}
	}

	/**
	 * Parses a jar style URI into the prefix path and the path within the JAR or Zip.
	 * 
	 * @param jarUri The original jar URI.
	 * @return The split URIs (prefix/jar file and path in jar).
	 */
	private static Pair<URI, URI> parseJarUri( URI jarUri)
	{
		String prefix = null;
		String path = null;
		String text = jarUri.toASCIIString();
		// The first "!" splits prefix from entry path. For example, "jar:file:/a.jar!/x/y" gives
		// "jar:file:/a.jar" and "/x/y". A missing or trailing "!" gives the path "/".
		int bang = text.indexOf("!");
		if (bang != -1 && bang != text.length() - 1)
		{
			path = text.substring(bang + 1);
			prefix = text.substring(0, bang);

		}
		else
		{
			path = PATH_SEPARATOR;
			// No bang at all or a trailing one: the prefix is the text without the bang
			if (bang == -1)
			{
				prefix = text;
			}
			else
			{
				prefix = Text.stripSuffix(text, "!");
			}
		}
		return Pair.pair(create(prefix), create(path));
	}

	/**
	 * Resolves a path against a jar URI.
	 * 
	 * @param jarUri The original jar or zip URI.
	 * @param path The path to add.
	 * @return The resolved URI.
	 */
	private static URI resolveJarUri( URI jarUri, URI path)
	{
		Pair<URI, URI> jar = parseJarUri(jarUri);
		URI prefix = jar.first();
		URI basePath = jar.second();
		// basePath has no scheme, so this resolve call takes the plain branch and does not recurse
		// into jar handling.
		URI pathResolved = resolve(basePath, path);
		StringBuilder b = new StringBuilder();
		// The pieces are rejoined with "!" and passed through create again, so the result is
		// normalized like any other text.
		b.append(prefix);
		b.append("!");
		b.append(pathResolved.toString());
		return create(b.toString());
	}

	/**
	 * Returns {@code true} if the candidate is contained within the parent jar uri.
	 * 
	 * @param uri The parent.
	 * @param candidate The candidate.
	 * @return True if within.
	 */
	private static boolean withinJarUri( URI uri, URI candidate)
	{
		Pair<URI, URI> j1 = parseJarUri(uri);
		Pair<URI, URI> j2 = parseJarUri(candidate);
		// Same prefix?
		if (j1.first().equals(j2.first()))
		{
			// Same prefix, check the path - candidate is like a sub-folder.
			return within(j1.second(), j2.second());
		}
		return false;
	}

	private static boolean withinPathUri( URI uri, URI candidate)
	{
		String prefix = uri.getPath();
		// A trailing slash is added so that "/a" does not match the sibling "/ab".
		if (!prefix.endsWith(PATH_SEPARATOR))
		{
			prefix += PATH_SEPARATOR;
		}
		return candidate.getPath().startsWith(prefix);
	}

	/*
	 * This *must* be the same size and at the same indexes as UNWISE.
	 */
	private static final String[] ESCAPED = new String[] { "%7B", "%7D", "%7C", "%5C", "%5E", "%5B", "%5D", "%60" };

	private static final String FILE_SCHEME = "file";

	private static final String JAR_SCHEME = "jar";

	private static final String JARCL_SCHEME = "jarcl";

	private static final String PATH_SEPARATOR = "/";

	/** The characters RFC2396 labels as "unwise" */
	private static final String[] UNWISE = new String[] { "{", "}", "|", "\\", "^", "[", "]", "`" };

	private static final String ZIP_SCHEME = "zip";
}
