/*
 * Collects the messages of one request into a buffer, one per line, only when enabled; log and
 * toString share one lock, so threads can log and read the same context together.
 */
package oracle.dbtools.common.diagnostics;

/**
 * The debug log of one request; toString gives what was logged.
 */
public class DiagnosticContext {

	/**
	 * Logs nothing.
	 */
	public static final DiagnosticContext DISABLED = new DiagnosticContext(false);

	DiagnosticContext(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean enabled() {
		return enabled;
	}

	public synchronized void log(CharSequence message) {
		if (enabled) {
			log.append(message).append('\n');
		}
	}

	@Override
	public synchronized String toString() {
		return log.toString();
	}

	private final boolean enabled;
	private final StringBuilder log = new StringBuilder();
}
