/*
 * A named command option whose abbreviation is the spelling matched after a single dash, while the
 * name is matched after two dashes.
 */
package oracle.dbtools.common.cmds;

import oracle.dbtools.common.Translatable;

public class CommandOption extends CommandParameter {

	public CommandOption(String name, String abbreviation, Class<?> type, Translatable description) {
		super(name, type, description);
		this.abbreviation = abbreviation;
	}

	public String abbreviation() {
		return abbreviation;
	}

	private final String abbreviation;
}
