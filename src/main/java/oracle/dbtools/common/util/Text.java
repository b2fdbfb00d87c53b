package oracle.dbtools.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.servlet.ServletResponse;

/**
 * Static default text manipulators - all operations work with UTF-8 encoded text.
 * 
 */
public abstract class Text
{
	private Text()
	{
	}

	/**
	 * Abbreviates a string using ellipses. Specifically: <ul> <li>The text is trimmed.</li> <li>If
	 * the number of characters in the trimmed text is less than or equal to {@code width}, return
	 * it.</li> <li>Else abbreviate it to the first 3 characters, followed by "...", followed by the
	 * last {@code width - 6} characters.</li> </ul>
	 * 
	 * @param text The string to check, maybe {@code null}.
	 * @param width The maximum length of result string, minimum value is 7
	 * @return Abbreviated {@code String}, {@code null} if null String input.
	 */
	public static String abbreviate( String text, int width)
	{
		if (text == null)
		{
			return null;
		}
		// Widths below 7 are raised to 7, so the 3-character head, the "..." and at least one tail
		// character always fit.
		if (width < 7)
		{
			width = 7;
		}
		text = text.trim();
		int length = text.length();
		// The check uses the trimmed length, so text that only exceeds the width through
		// surrounding whitespace is returned whole.
		if (length <= width)
		{
			return text;
		}
		StringBuilder b = new StringBuilder(width);
		b.append(text.substring(0, 3));
		b.append("...");
		// The result is exactly width characters long. For example, width 10 and a 20-character
		// trimmed text give the first 3 characters, "..." and the last 4.
		width -= 6;
		b.append(text.substring(length - width, length));
		return b.toString();
	}

	/**
	 * Delimits given text, separated by commas with surrounding whitespace all removed.
	 * 
	 * @param text Comma delimited text, maybe {@code null}.
	 * @return Parts.
	 */
	public static String[] commaDelimited( String text)
	{
		return delimited(text, COMMA_DELIMITED);
	}

	/**
	 * The default character set used for text IO.
	 * 
	 * @return UTF-8.
	 */
	public static final Charset defaultCharset()
	{
		return DEFAULT_CHARSET;
	}

	/**
	 * The default character encoding used for text IO.
	 * 
	 * @return UTF-8.
	 */
	public static final String defaultEncoding()
	{
		return DEFAULT;
	}

	/**
	 * Escape some characters from HTML5.
	 * 
	 * @param text The text to escape, maybe {@code null}.
	 * @return The escaped text, maybe {@code null}.
	 */
	public static String escapeHtml( CharSequence text)
	{
		if (text == null)
		{
			return null;
		}
		/** Mutable single element shared - one alloc cheap & ease of switch notation */
		char[] unchanged = new char[1];
		// The capacity is only the input length. Each escape adds characters, so the builder grows
		// past it when anything is replaced.
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			final char c = text.charAt(i);
			unchanged[0] = c;
			// Only the six characters in the switch are replaced; every other character is
			// appended as is. For example, "a<b" becomes "a&lt;b".
			char[] escaped = unchanged;
			switch (c)
			{
				case '&' :
					escaped = AMPERSAND;
					break;
				case '"' :
					escaped = DOUBLE_QUOTE;
					break;
				case '<' :
					escaped = LESS_THAN;
					break;
				case '>' :
					escaped = GREATER_THAN;
					break;
				case '\'' :
					escaped = QUOTE;
					break;
				case '/' :
					escaped = SLASH;
					break;
			}
			b.append(escaped);
		}
		return b.toString();
	}

	/**
	 * The text as UTF-8 encoded bytes.
	 * 
	 * @param text The text, must not be {@code null}.
	 * @return The bytes.
	 */
	public static byte[] getBytes( String text)
	{
		return text.getBytes(DEFAULT_CHARSET);
	}

	/**
	 * Return a properly quoted version of the {@code text}; any embedded double quotes are escaped
	 * with a backslash, and the string is surrounded by double quotes.
	 * 
	 * @param text The quotable text.
	 * @return The quoted text.
	 */
	public static String quote( String text)
	{
		// The text must not be null. The extra 10 characters are headroom for the surrounding
		// quotes and the backslashes added before embedded quotes. For example, say "x" becomes
		// "say \"x\"" inside a further pair of quotes.
		StringBuilder b = new StringBuilder(text.length() + 10);
		b.append(QUOTED);
		b.append(text.replace(QUOTED, ESCAPED_QUOTED));
		b.append(QUOTED);
		return b.toString();

	}

	/**
	 * An InputStreamReader over the stream in UTF-8 character set.
	 * 
	 * @param in The input stream.
	 * @return The reader.
	 */
	public static Reader reader( InputStream in)
	{
		return new InputStreamReader(in, DEFAULT_CHARSET);
	}

	/**
	 * If the content type is text configure the response with the default character set.
	 * 
	 * @param res The servlet response.
	 */
	public static void setCharacterEncoding( ServletResponse res)
	{
		String contentType = res.getContentType();
		if (isText(contentType))
		{
			res.setCharacterEncoding(DEFAULT);
		}
	}

	/**
	 * Delimits given text, separated by whitespace with surrounding whitespace all removed.
	 * 
	 * @param text Separator delimited text, maybe {@code null}.
	 * @return Parts.
	 */
	public static String[] spaceDelimited( String text)
	{
		return delimited(text, SPACE_DELIMITED);
	}

	/**
	 * A string with any defined suffix removed.
	 * 
	 * @param text The string, must not be {@code null}.
	 * @param suffix The suffix, must not be {@code null}.
	 * @return The string with the suffix removed.
	 */
	public static String stripSuffix( String text, String suffix)
	{
		if (text.endsWith(suffix))
		{
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/**
	 * The UTF-8 string form of the bytes.
	 * 
	 * @param bytes The bytes, must not be {@code null}.
	 * @return The string.
	 */
	public static String toString( byte[] bytes)
	{
		return new String(bytes, DEFAULT_CHARSET);
	}

	/**
	 * <p>
	 * Converts a String to upper case as per {@link String#toUpperCase()}.
	 * <p>
	 * A {@code null} input String returns {@code null}.
	 * 
	 * <pre>
	 * Text.upper(null)  = null
	 * Text.upper(&quot;&quot;)    = &quot;&quot;
	 * Text.upper(&quot;aBc&quot;) = &quot;ABC&quot;
	 * </pre>
	 * <p>
	 * <strong>Note:</strong> As described in the documentation for {@link String#toUpperCase()},
	 * the result of this method is affected by the current locale.
	 * 
	 * @param text the String to upper case, may be null
	 * @return the upper cased String, {@code null} if null String input
	 */
	public static String upper( String text)
	{
		if (null == text)
		{
			return null;
		}
		return text.toUpperCase();
	}

	/**
	 * A default UTF-8 character stream writer for the output stream.
	 * 
	 * @param out The output stream.
	 * @return The writer.
	 */
	public static Writer writer( OutputStream out)
	{
		return new OutputStreamWriter(out, DEFAULT_CHARSET);
	}

	private static String[] delimited( String text, final String delimiter)
	{
		// A null text yields the shared zero-length array rather than null.
		String[] values = EMPTY;
		if (text != null)
		{
			text = text.trim();
			// String.split drops trailing empty strings, so "a, b ," gives ["a", "b"]. Trimming
			// first removes the whitespace a leading or trailing separator would otherwise leave.
			values = text.split(delimiter);
			// Empty or white-space only text yields no values at all
			if (values.length == 1 && values[0].isEmpty())
			{
				values = EMPTY;
			}

		}
		return values;

	}

	private static boolean isText( String contentType)
	{
		// The prefix checks are case-sensitive. For example, "application/atom+xml" counts as text
		// but "application/json" does not.
		return (contentType != null && (contentType.startsWith("text/") || (contentType.startsWith("application/") && contentType
			.indexOf("+xml") != -1)));
	}

	/**
	 * Escaped ampersand
	 */
	private static final char[] AMPERSAND = "&amp;".toCharArray();

	/** Split on comma and eat any surrounding whitespace */
	private static final String COMMA_DELIMITED = "\\s*,\\s*";

	/**
	 * The UTF-8 encoding name.
	 */
	private static final String DEFAULT = "UTF-8";

	/**
	 * The UTF-8 character set.
	 */
	private static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT);

	/**
	 * Escaped double-quote
	 */
	private static final char[] DOUBLE_QUOTE = "&quot;".toCharArray();

	/**
	 * An empty string array.
	 */
	private static final String[] EMPTY = new String[] {};

	/** Escaped quote */
	private static final String ESCAPED_QUOTED = "\\\"";

	/**
	 * Greater than
	 */
	private static final char[] GREATER_THAN = "&gt;".toCharArray();

	/**
	 * Less than
	 */
	private static final char[] LESS_THAN = "&lt;".toCharArray();

	/**
	 * Quote
	 */
	private static final char[] QUOTE = "&#x27;".toCharArray();

	/** Quoted quote */
	private static final String QUOTED = "\"";
	/**
	 * Slash
	 */
	private static final char[] SLASH = "&#x2F;".toCharArray();

	/** Split on whitespace */
	private static final String SPACE_DELIMITED = "\\s+";
}
