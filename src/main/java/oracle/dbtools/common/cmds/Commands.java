package oracle.dbtools.common.cmds;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.cmds.ConfigDir;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * The entry point to command-line processing.
 */
public abstract class Commands {

	/**
	 * An entry point for DIY command style. This entry point will process arguments
	 * as a ordered, argument list.
	 * 
	 * @param container A URL for this application context.
	 * @param args      The program's arguments.
	 *
	 * @throws Exception Thrown if the command fails.
	 */
	public static void main(URL container, String[] args) throws Exception {

		// Define the context in which the command is running.
		String contextPath = contextPath(container);

		// Establish the configuration dir
		String dir = ConfigDir.configDir(container);

		// hasConfigDir is true only when a non-empty configuration dir is found.
		CommandContext context = new CommandContext(container, contextPath, !NullOrEmpty.nullOrEmpty(dir));
		// Find all the services
		ServiceLocator.setup(Thread.currentThread().getContextClassLoader());
		Iterable<CommandProvider> commands = ServiceLocator.acquireAll(CommandProvider.class);
		AssociativeArrays.Builder<String, CommandProvider> builder = AssociativeArrays.builder();
		for (CommandProvider command : commands) {
			builder.add(command.command().name(), command);
		}
		// Commands are keyed by Command.name(), which is the text the user types as the first
		// argument.
		COMMANDS = builder.build();
			
		// Establish a handle to the help provider as it's used a lot.
		final CommandProvider helpCommand = COMMANDS.get("help");
		final CommandProvider defaultCommand = COMMANDS.get("default-cmd");
		
		final CommandProvider configDirCommand = COMMANDS.get("configdir");
		final CommandProvider standaloneCommand = COMMANDS.get("standalone");
		final CommandProvider setupCommand = COMMANDS.get("setup");
		final CommandProvider migrateCommand = COMMANDS.get("migrate");

		// If there are no arguments then the action requested cannot be determined,
		// rather, the user should be prompted for a valid command.
		CommandProvider provider = helpCommand;
		
		// No arguments selects default-cmd, and "--help" on its own selects help. Otherwise the
		// first argument names the command, and an unknown name falls back to help.
		if (args.length == 0) {
			provider = defaultCommand;
		} else if ((args.length == 1) && "--help".equals(args[0])) {
			provider = helpCommand;
		} else {
			provider = COMMANDS.get(args[0]);
		}
		if (null == provider) {
			provider = helpCommand;
		}
		
		// Process the command.
		try {
			
			// COLLECT THE ARGUMENTS

			// The first argument is the name of the command, therefore remove it
			// from the arguments list.
			List<String> commandArgs = new ArrayList<String>(args.length <= 1 ? 0 : args.length - 1);
			// When help was chosen for an unknown name, the remaining arguments are still handed
			// to help.
			if (args.length > 1) {
				for (int i = 1; i < args.length; i++) {
					commandArgs.add(args[i]);
				}
			}
			
			// Determine if there's a need to change to the home dir.
			if (provider.command().needsHome()) {
				// The configuration folder is set up only for commands that need a home, and this
				// happens before they execute.
				ConfigurationFolder.INSTANCE.setup(contextPath, dir);
				File home = ConfigurationFolder.INSTANCE.getFolder();
				context.home(home);
			}
			
			// The default command receives the other commands as its parameters. Any text after
			// the command name is not parsed for it.
			if (defaultCommand == provider) {
				// The default command is handed the configdir, standalone, setup and migrate commands
				AssociativeArrays.Builder<String, Object> requiredCommands=AssociativeArrays.builder();
				
				requiredCommands.add("configdir", configDirCommand);
				requiredCommands.add("standalone", standaloneCommand);
				requiredCommands.add("setup", setupCommand);
				requiredCommands.add("migrate", migrateCommand);
				// execute the default command to prompt for commands;
				defaultCommand.execute(context, requiredCommands.build());
				
			}else{
			    if (provider.command().needsHome()) {
				    // Log the configuration folder in use.
					ConfigurationFolder.INSTANCE.logConfigFolder();
					
				}
				
				// Collect the arguments and convert to the parameter types.
				AssociativeArray<String, Object> arguments = parameters(provider.command(), commandArgs);
				// EXECUTE
				provider.execute(context, arguments);
			}
		} catch (CommandException e) {
			// Only CommandException is turned into help output here. Any other exception
			// propagates to the caller.
			render(context, provider.command(), helpCommand, e);
		} // ENDCATCH

	}

	private static void render(CommandContext context, Command cmd, CommandProvider help, CommandException e)
			throws Exception {

		{
			AssociativeArrays.Builder<String, Object> builder = AssociativeArrays.builder();
			// Help receives the command name as a one-element array, to match an array argument.
			builder.add("command", new String[] { cmd.name() });
			help.execute(context, builder.build());
		}

		String parameterName = e.parameterName();
		CONSOLE.append(e.reason().format(parameterName));
		CONSOLE.append("\n\n");
	}

	/**
	 * <p>
	 * Uses the product abbreviation when there is no container, otherwise the
	 * part of the URL after the last slash and before the following dot.
	 * </p>
	 *
	 * @param container A URL for this application context, may be null.
	 * @return The last prefix section of the URL file's name (before first dot).
	 */
	private static String contextPath(URL container) {

		String contextPath = Version.INSTANCE.getProductAbbreviation();
		if (null != container) {
			// For "file:/srv/my.app.war" the text between the last slash and the next dot gives
			// "my". With no dot after the last slash, the product abbreviation stays.
			String text = container.toString();

			int lastSlash = text.lastIndexOf("/");
			int period = text.indexOf('.', lastSlash);
			if (period != -1) {
				contextPath = text.substring(lastSlash + 1, period);
			}
		}

		return contextPath;
	}

	private static AssociativeArray<String, Object> parameters(Command command, List<String> commandArgs) {

		Map<String, Object> values = new LinkedHashMap<String, Object>();

		// Process options.
		Iterator<String> iter = commandArgs.iterator();
		// First pass: options may appear anywhere and are removed together with their values,
		// which leaves only positional values, still in order. Any text starting with "-" is
		// treated as an option, so a positional value such as -5 is rejected as an unknown option.
		while (iter.hasNext()) {
			String text = iter.next();
			if (text.startsWith("--") || text.startsWith("-")) {

				// Each option should exist as defined by the command.
				CommandOption option = command.option(text);
				if (null == option) {
					throw CommandException.reason(command, CommandException.Reason.UNKNOWN_OPTION, text);
				}

				// Remove option from list of arguments (this won't be matched to a command
				// positional argument later).
				iter.remove();

				// The next text element should be the value for this option.
				if (!iter.hasNext()) {
					throw CommandException.reason(command, CommandException.Reason.MISSING_OPTION_VALUE, text);
				}
				text = iter.next();
				if (null == text) {
					throw CommandException.reason(command, CommandException.Reason.MISSING_OPTION_VALUE, text);
				}

				String name = option.name();

				// The value is converted to the option's declared type. If an option is repeated,
				// the later value replaces the earlier one.
				Object value = PrimitiveTypes.valueOf(text, option.type());

				values.put(name, value);

				// Include option parameter value in arguments to be removed
				// (this won't be matched to a command positional argument).
				iter.remove();
			}
		} // ENDWHILE

		// Now process the positional arguments.
		Iterator<String> args = command.arguments().iterator();
		// Second pass: values are matched to arguments in declaration order. Values beyond the
		// declared scalar arguments are ignored when there is no array argument.
		iter = commandArgs.iterator();
		while (args.hasNext()) {

			CommandArgument arg = command.argument(args.next());

			// Parse arrays separately from scalar values.
			if (arg.isArray()) {
				// The array argument must be the last one declared. It takes every remaining
				// value, which may be none.
				if (args.hasNext()) {
					throw CommandException.reason(command, CommandException.Reason.ARRAY_ARGUMENT_NOT_LAST, arg.name());
				}

				List<String> elements = new ArrayList<String>();
				while (iter.hasNext()) {
					elements.add(iter.next());
				}

				// Elements are stored unconverted, so the component type must accept String.
				// Otherwise the store throws ArrayStoreException.
				Object[] value = (Object[]) Array.newInstance(arg.type().getComponentType(), elements.size());
				for (int i = 0; i < value.length; i++) {
					value[i] = elements.get(i);
				}

				values.put(arg.name(), value);
			} else {
				if (iter.hasNext()) {

					String text = iter.next();

					Object value = PrimitiveTypes.valueOf(text, arg.type());

					values.put(arg.name(), value);

				} else {
					// No argument value for a non-array argument.
					throw CommandException.reason(command, CommandException.Reason.MISSING_ARGUMENT_VALUE, arg.name());
				}
			}
		} // ENDWHILE

		// Options come first in insertion order, followed by arguments in declaration order.
		return AssociativeArrays.fromMap(values);
	}

	private Commands() {
		// Prevent instantiation.
	}

	/**
	 * Empty until main replaces it with the discovered commands.
	 */
	private static AssociativeArray<String, CommandProvider> COMMANDS = AssociativeArrays.empty();

	private static final Appendable CONSOLE = System.out;

}
