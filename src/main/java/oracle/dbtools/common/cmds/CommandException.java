/*
 * Unchecked error for a bad command line, carrying the command, the Reason and the offending
 * option or argument name. No message is passed to RuntimeException, so getMessage() is null and
 * the text comes from Reason.format instead.
 */
package oracle.dbtools.common.cmds;

public class CommandException extends RuntimeException {

	public enum Reason {

		UNKNOWN_OPTION("UNKNOWN_OPTION"),
		MISSING_OPTION_VALUE("MISSING_OPTION_VALUE"),
		MISSING_ARGUMENT_VALUE("MISSING_ARGUMENT_VALUE"),
		ARRAY_ARGUMENT_NOT_LAST("ARRAY_ARGUMENT_NOT_LAST");

		Reason(String messageKey) {
			this.messageKey = messageKey;
		}

		/**
		 * Looks up the key in the CommandMessages bundle and substitutes the parameter name; a key
		 * absent from the bundle comes back wrapped in exclamation marks.
		 */
		String format(String parameterName) {
			return CommandMessages.format(messageKey, parameterName);
		}

		private final String messageKey;
	}

	private CommandException(Command command, Reason reason, String parameterName) {
		this.command = command;
		this.reason = reason;
		this.parameterName = parameterName;
	}

	public Command command() {
		return command;
	}

	public String parameterName() {
		return parameterName;
	}

	public Reason reason() {
		return reason;
	}

	public static CommandException reason(Command command, Reason reason, String parameterName) {
		return new CommandException(command, reason, parameterName);
	}

	private final Command command;
	private final Reason reason;
	private final String parameterName;
	private static final long serialVersionUID = -3782175405455117329L;
}
