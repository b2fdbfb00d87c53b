package oracle.dbtools.common.util;

/**
 * Throwable helpers. Stack traces that look like the normal Java output, including how causes are
 * output.
 * 
 */
public abstract class Throwables
{

	/**
	 * Not instantiable.
	 */
	private Throwables()
	{
		// Do nothing.
	}

	/**
	 * Appends a stack trace to {@code s}.
	 * 
	 * @param s The string.
	 * @param trace The stack trace to append.
	 */
	public static void stackTrace( StringBuilder s, StackTraceElement[] trace)
	{
		stackTrace(s, trace, 0, trace.length);
	}

	/**
	 * Appends a stack trace to {@code s}.
	 * 
	 * @param s The output.
	 * @param t The throwable to format.
	 */
	public static void stackTrace( StringBuilder s, Throwable t)
	{
		if (t != null)
		{
			s.append(t);
			s.append('\n');
			StackTraceElement[] trace = t.getStackTrace();
			stackTrace(s, trace);
			Throwable cause = t.getCause();
			if (cause != null)
			{
				// The outer trace is printed in full. Each cause is then trimmed against the trace
				// of the throwable it caused.
				stackTraceAsCause(s, cause, trace);
			}
		}
	}

	/**
	 * The stack trace as a string with embedded line breaks.
	 * 
	 * @param t The throwable to format.
	 * @return The formatted string.
	 */
	public static String stackTrace( Throwable t)
	{
		StringBuilder s = new StringBuilder();
		stackTrace(s, t);
		return s.toString();
	}

	/**
	 * Appends {@code trace} to {@code s}.
	 * 
	 * @param s The output.
	 * @param trace The trace to append.
	 * @param offset The offset within trace to start from.
	 * @param length The index within trace to stop before.
	 */
	private static void stackTrace( StringBuilder s, StackTraceElement[] trace, int offset, int length)
	{
		for (int i = offset; i < length; i++)
		{
			s.append("\tat ");
			s.append(trace[i]);
			s.append('\n');
		}
	}

	/**
	 * Record the stack trace for the exception as a cause for an existing throwable. This makes
	 * something that looks like the normal Java stack trace, but removes as many duplicate frames as
	 * possible.
	 * 
	 * @param s The output.
	 * @param t The actual cause to trace.
	 * @param causedTrace The previous frame.
	 */
	private static void stackTraceAsCause( StringBuilder s, Throwable t, StackTraceElement[] causedTrace)
	{
		// Compute number of frames in common between this and causedTrace
		StackTraceElement[] trace = t.getStackTrace();
		// Walk both traces from the outermost frame while the frames match. For example, a cause
		// with 10 frames whose last 5 equal the enclosing trace's last 5 ends with m = 4. Frames
		// 0..4 are printed, followed by "... 5 more".
		int m = trace.length - 1;
		int n = causedTrace.length - 1;
		while ((m >= 0 && n >= 0) && trace[m].equals(causedTrace[n]))
		{
			m--;
			n--;
		}
		int framesInCommon = trace.length - 1 - m;

		s.append("Caused by: ");
		s.append(t);
		s.append('\n');
		stackTrace(s, trace, 0, m + 1);
		if (framesInCommon != 0)
		{
			s.append("\t... " + framesInCommon + " more\n");
		}

		// Recurse if we have a cause
		Throwable cause = t.getCause();
		if (cause != null)
		{
			// This cause's own full trace becomes the comparison trace for the next level down, so
			// each level is trimmed against its immediate wrapper.
			stackTraceAsCause(s, cause, trace);
		}
	}

}
