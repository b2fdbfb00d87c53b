package oracle.dbtools.common.cmds;

import oracle.dbtools.common.util.AssociativeArray;

/**
 * <p>A service to be provided by commands.</p>
 */
public interface CommandProvider {

	/**
	 * <p>Answers the description of the command.</p>
	 *
	 * @return The description of the command.
	 */
	Command command();

	/**
	 * <p>Executes a command with requested arguments for the given context.</p>
	 *
	 * @param context The context in which the execution is requested.
	 * @param parameters The arguments requested.
	 * 
	 * @throws Exception Thrown if the command cannot be executed.
	 */
	void execute(CommandContext context, AssociativeArray<String, Object> parameters) throws Exception;
}
