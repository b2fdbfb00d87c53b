/*
 * Formats and parses millisecond times with a fixed UTC pattern whose trailing Z is a literal
 * letter, so parsing needs that Z and fails on text with another offset.
 */
package oracle.dbtools.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times as ISO 8601 text in UTC, to the millisecond: 2012-01-31T23:59:59.123Z.
 */
public abstract class Timestamps {

	public static String toString(long millis) {
		return format().format(new Date(millis));
	}

	public static long valueOf(String text) {
		try {
			return format().parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	private static SimpleDateFormat format() {
		// A new format on each call, since one SimpleDateFormat must not be shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private Timestamps() {
	}
}
