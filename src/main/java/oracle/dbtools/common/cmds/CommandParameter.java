/*
 * Immutable base for command parameters; the package-private constructor keeps subclasses inside
 * this package.
 */
package oracle.dbtools.common.cmds;

import oracle.dbtools.common.Translatable;

/**
 * A named, typed parameter of a command: a positional argument or an option.
 */
public abstract class CommandParameter {

	/**
	 * description is a Translatable, so help text is rendered in the reader's locale rather than
	 * fixed when the parameter is made.
	 */
	CommandParameter(String name, Class<?> type, Translatable description) {
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public String name() {
		return name;
	}

	/**
	 * The type that the text given on the command line is converted to.
	 */
	public Class<?> type() {
		return type;
	}

	public Translatable description() {
		return description;
	}

	private final String name;
	private final Class<?> type;
	private final Translatable description;
}
