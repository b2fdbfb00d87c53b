/*
 * Describes one command-line command: its name, description, positional arguments, options, and
 * flags for needing a home folder and for being hidden. A Builder collects arguments and options
 * in call order, and build() turns them into lookup tables keyed by argument name and by each
 * option's long name and abbreviation. option() picks between those two tables by the dash prefix
 * of the text it is given.
 */
package oracle.dbtools.common.cmds;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;

public class Command {

	@SuppressWarnings("boxing")
	private Command(String name, Translatable description,
			Iterable<CommandArgument> arguments,
			Iterable<CommandOption> options,
			boolean needsHome,
			boolean hidden) {

		this.name = name;
		this.description = description;

		AssociativeArrays.Builder<String, CommandArgument> args = AssociativeArrays.builder();
		for (CommandArgument a : arguments) {
			args.add(a.name(), a);
		}
		this.arguments = args.build();

		AssociativeArrays.Builder<String, CommandOption> byLongName = AssociativeArrays.builder();
		AssociativeArrays.Builder<String, CommandOption> byShortName = AssociativeArrays.builder();
		// Each option is entered twice, once under its abbreviation and once under its full name,
		// so either spelling finds the same CommandOption.
		for (CommandOption o : options) {
			byShortName.add(o.abbreviation(), o);
			byLongName.add(o.name(), o);
		}
		this.optionsByLongName = byLongName.build();
		this.optionsByShortName = byShortName.build();

		this.needsHome = needsHome;
		this.hidden = hidden;
	}

	public CommandArgument argument(String name) {
		return arguments.get(name);
	}

	public Iterable<String> arguments() {
		return arguments;
	}

	public Translatable description() {
		return description;
	}

	public String name() {
		return name;
	}

	public boolean needsHome() {
		return needsHome;
	}

	public CommandOption option(String option) {

		// "--" must be tested before "-" because every long form also starts with one dash;
		// "--verbose" looks up "verbose" among long names and "-v" looks up "v" among
		// abbreviations.
		if (option.startsWith("--")) {
			return optionsByLongName.get(option.substring(2));
		} else if (option.startsWith("-")) {
			return optionsByShortName.get(option.substring(1));
		}

		// Text without a leading dash is not treated as an option and yields null.
		return null;
	}
	
	public boolean hidden(){
		return hidden;
	}

	/**
	 * Keyed by long name only; abbreviations are reachable only through option().
	 */
	public AssociativeArray<String, CommandOption> options() {
		return optionsByLongName;
	}

	/**
	 * Shortcut for new Builder; hidden stays false unless hidden(true) is called.
	 */
	public static Builder builder(String name, Translatable description, boolean needsHome) {
		return new Builder(name, description, needsHome);
	}

	private final AssociativeArray<String, CommandArgument> arguments;
	private final Translatable description;
	private final String name;
	private final boolean needsHome;
	private final AssociativeArray<String, CommandOption> optionsByLongName;
	private final AssociativeArray<String, CommandOption> optionsByShortName;
	private final boolean hidden;

	public static class Builder {

		public Builder(String name, Translatable description, boolean needsHome) {
			this.name = name;
			this.description = description;
			this.needsHome = needsHome;
		}

		public Builder argument(String name, Class<?> type, Translatable description) {
			arguments.add(new CommandArgument(name, type, description));
			return this;
		}

		/**
		 * Each call builds a new Command from the lists as they stand, so the builder can be
		 * extended and built again.
		 */
		public Command build() {
			return new Command(name, description, arguments, options, needsHome, hidden);
		}

		public Builder option(String name, String abbreviation, Class<?> type, Translatable description) {
			options.add(new CommandOption(name, abbreviation, type, description));
			return this;
		}
		
		public Builder hidden(boolean hide){
			this.hidden=hide;
			return this;
		}

		private final List<CommandArgument> arguments = new ArrayList<CommandArgument>();
		private final Translatable description;
		private final String name;
		private final boolean needsHome;
		private final List<CommandOption> options = new ArrayList<CommandOption>();
		private boolean hidden=false;
		
	}
}
