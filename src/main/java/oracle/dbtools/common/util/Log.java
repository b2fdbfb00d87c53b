/*
 * Wraps a java.util.logging Logger named after a class. The message and throwable methods for each
 * level all funnel into one private log method, which records entries under the logger's name.
 * console prints to standard output and bypasses the logger entirely.
 */
package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The project's logger, over java.util.logging, named after the class that logs.
 */
public final class Log {

	public static Log get(Class<?> type) {
		// A new Log is made on each call, but Logger.getLogger returns the same logger for the
		// same name, so levels and handlers are shared.
		return new Log(Logger.getLogger(type.getName()));
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	/**
	 * Printed on standard output whatever the logging level.
	 */
	public void console(String message) {
		// Bypasses the logger, so the text reaches no log handler and no level filter.
		System.out.println(message);
	}

	public void severe(String message) {
		log(SEVERE, message, null);
	}

	public void severe(Throwable t) {
		log(SEVERE, t);
	}

	public void warning(String message) {
		log(WARNING, message, null);
	}

	public void warning(Throwable t) {
		log(WARNING, t);
	}

	public void info(String message) {
		log(INFO, message, null);
	}

	public void info(Throwable t) {
		log(INFO, t);
	}

	public void fine(String message) {
		log(FINE, message, null);
	}

	public void fine(Throwable t) {
		log(FINE, t);
	}

	public void finest(String message) {
		log(FINEST, message, null);
	}

	public void finest(Throwable t) {
		log(FINEST, t);
	}

	private void log(Level level, Throwable t) {
		// String.valueOf turns a missing message into the text "null", and the throwable is
		// attached so handlers can print its stack trace.
		log(level, String.valueOf(t.getMessage()), t);
	}

	/**
	 * Logged as coming from the class that the Log is named after.
	 */
	private void log(Level level, String message, Throwable t) {
		// logp names the source class explicitly and passes no method name, so the record does not
		// infer a caller, which would otherwise be found inside Log.
		logger.logp(level, logger.getName(), null, message, t);
	}

	private Log(Logger logger) {
		this.logger = logger;
	}

	private final Logger logger;

	/**
	 * Aliases of the java.util.logging levels, usable with isLoggable.
	 */
	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level FINE = Level.FINE;
	public static final Level FINEST = Level.FINEST;
}
