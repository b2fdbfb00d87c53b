/*
 * A command's positional argument; isArray reports whether its declared type is an array class,
 * such as String[].class, which takes all remaining values.
 */
package oracle.dbtools.common.cmds;

import oracle.dbtools.common.Translatable;

public class CommandArgument extends CommandParameter {

	CommandArgument(String name, Class<?> type, Translatable description) {
		super(name, type, description);
	}

	public boolean isArray() {
		return type().isArray();
	}
}
