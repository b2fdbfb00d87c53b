package oracle.dbtools.common.cmds;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The service provider for the help command. This service parses and executes the
 * help command for the command line tool.
 */
@Service
public class Help implements CommandProvider
{
  /**
   * Returns the help command.
   *
   * @return The help command.
   */
  @Override
  public Command command()
  {
    return COMMAND;
  }

  @Override
  public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception
  {
    String   jarName = jarName(context.container());
    Appendable out     = CONSOLE;

    // With no command names, or an empty array, the general usage is printed. Otherwise each named
    // command is described in turn.
    String[] commands = (String[])values.get("command");
    if (NullOrEmpty.nullOrEmpty(commands))
      usage(out, jarName);
    else
      for (String command : commands)
        usage(out, jarName, command);
  }

  /**
   * Helper method that returns an associative array of the commands available to the
   * command line interface. The returned associative array is sorted by command name.
   *
   * @return The commands available to the command line interface.
   */
  protected AssociativeArray<String, Command> commands()
  {
    Iterable<CommandProvider>   providers = ServiceLocator.acquireAll(CommandProvider.class);
    // Names are compared ignoring case, so two providers whose names differ only in case collapse
    // into one entry, and the first one added is kept.
    SortedSet    <Command>      commands  = new TreeSet<Command>(new Comparator<Command>()
                                                                {
                                                                  @Override
                                                                  public int compare(Command o1, Command o2)
                                                                  {
                                                                    return o1.name().compareToIgnoreCase(o2.name());
                                                                  }
                                                                });

    for (CommandProvider provider : providers)
    {
      Command command = provider.command();

      // Hidden commands are left out here, so neither listing shows them and asking for help on
      // one prints nothing.
      if (command.hidden() == false)
        commands.add(command);
    }

    AssociativeArrays.Builder<String, Command> b = AssociativeArrays.builder();

    for (Command command : commands)
      b.add(command.name(), command);

    return b.build();
  }

  /**
   * Helper method that generates the usage documentation for the tool as a whole.
   */
  protected void usage(Appendable out, String jarName) throws IOException
  {
    out.append("java -jar ");
    out.append(jarName);
    out.append(" <");
    out.append("COMMAND");
    out.append(">");
    out.append(" [");
    out.append(CommandMessages.getString("OPTIONS"));
    out.append("]");
    out.append(" [");
    out.append(CommandMessages.getString("ARGUMENTS"));
    out.append("]");
    out.append("\n\n");

    out.append(CommandMessages.getString("COMMANDLIST"));
    out.append(":\n\n");

    AssociativeArray<String, Command> commands = commands();

    for (String name : commands)
    {
      Command command = commands.get(name);

      // The name is indented 15 spaces and padded to 33 columns, which lines it up with the
      // 33-space continuation indent of wrapped descriptions. A name over 18 characters is not
      // padded and pushes the description right.
      out.append(String.format("%1$-33s", "               "+command.name()));
      displayFormattedLine(out, command.description().toString(), 30);
      out.append("\n");
    }

    displaySplitLine(out, CommandMessages.getString("INSTRUCTIONSCOMMANDS"));

    out.append("\n java -jar "+jarName+" help configdir\n\n");
    displaySplitLine(out, CommandMessages.format("INSTRUCTIONSTANDALONE", Version.INSTANCE.getProductName()));
    out.append("\n");
  }

  /**
   * Helper method that generates the usage documentation for a single command.
   */
  private void usage(Appendable out, String jarName, String name) throws IOException
  {
    AssociativeArray<String, Command> commands = commands();

    // An unknown name is looked up among visible commands only and produces no output at all.
    Command command = commands.get(name);

    if (command != null)
    {
      out.append("java -jar ");
      out.append(jarName);
      out.append(" ");
      out.append(name);

      AssociativeArray<String, CommandOption> options   = command.options();
      Iterable<String>                        arguments = command.arguments();

      if (NullOrEmpty.nullOrEmpty(options) == false)
        for (String option : options)
        {
          CommandOption opt = options.get(option);

          out.append(" [--");
          out.append(opt.name());
          out.append("]");
        }


      if (NullOrEmpty.nullOrEmpty(arguments) == false)
        for (String argument : arguments)
        {
          CommandArgument arg = command.argument(argument);

          out.append(" <");
          out.append(arg.name());
          out.append(">");
        }


      out.append("\n\n");

      if (NullOrEmpty.nullOrEmpty(options) == false)
      {
        out.append(CommandMessages.getString("OPTIONS")+":\n");

        for (String option : options)
        {
          CommandOption opt = options.get(option);

          displayOption(out, opt);
          displayFormattedLine(out, opt.description().toString(), 30);

          out.append("\n");
        }

      }

      if (NullOrEmpty.nullOrEmpty(arguments) == false)
      {
        out.append(CommandMessages.getString("ARGUMENTS")+":\n");

        for (String argument : arguments)
        {
          CommandArgument arg = command.argument(argument);

          displayArgument(out, arg);
          displayFormattedLine(out, arg.description().toString(), 30);

          out.append("\n");
        }
      }
    }
  }

  protected void displayArgument(Appendable out, CommandArgument arg) throws IOException
  {
    StringBuilder text        = new StringBuilder();

    text.append("           <");
    text.append(arg.name());
    text.append(">");

    // A trailing "*" marks an argument that accepts several values.
    if (arg.isArray())
      text.append("*");

    // Padded to the same 33 columns as the command list, so descriptions align.
    out.append(String.format("%1$-33s", text.toString()));
  }

  protected void displayOption(Appendable out, CommandOption opt) throws IOException
  {
    StringBuilder text        = new StringBuilder();
    text.append("           [--");
    text.append(opt.name());
    text.append("]");

    out.append(String.format("%1$-33s", text.toString()));
  }

  /**
   * Breaks at the last space within the first width characters, drops that space and recurses on
   * the rest. For example, with width 30, "aaaa bbbb ... " splits before column 30 and the
   * remainder goes on a new line indented 33 spaces. A line of exactly width characters, or with no
   * space in its first width characters, is printed whole.
   */
  private static void displayFormattedLine(Appendable out, String line, int width) throws IOException {
    if(line.length() > width && line.substring(0, width).lastIndexOf(' ') != -1)
    {
    	int lastSpace = line.substring(0, width).lastIndexOf(' ');
    	out.append(line.substring(0, lastSpace) + "\n");
    	out.append("                                 ");
    	displayFormattedLine(out, line.substring(lastSpace + 1), width);
    }
    else
      out.append(line + "\n");

  }

  /**
   * Same wrapping as displayFormattedLine, but at 75 characters and with no indent on continuation
   * lines. A line with no space in its first 75 characters is printed whole.
   */
  private static void displaySplitLine(Appendable out, String line) throws IOException
  {
    if(line.length() > 75 && line.substring(0, 75).lastIndexOf(' ') != -1)
    {
    	int lastSpace = line.substring(0, 75).lastIndexOf(' ');
    	out.append(line.substring(0, lastSpace) + "\n");
    	displaySplitLine(out, line.substring(lastSpace + 1));
    }
    else
      out.append(line + "\n");
  }

  /**
   * Falls back to the product abbreviation plus ".war". Otherwise it uses the last path segment of
   * the container URL, so "/opt/x/app.war" gives "app.war". A path ending in "/" keeps the
   * fallback. The segment is taken as URL.getPath returns it, so escapes such as %20 stay encoded.
   */
  private static String jarName(URL container)
  {
    String jarName = Version.INSTANCE.getProductAbbreviation() + ".war";

    // See if we can get the name of the jar file for the command line
    // that was used to initiate the load
    if (container != null )
    {
      String jarPath = container.getPath();

      int lastSlash = jarPath.lastIndexOf('/');

      if (lastSlash != -1)
        if (lastSlash < jarPath.length()-1)
          jarName = jarPath.substring(lastSlash+1);
    }

    return jarName;
  }

  /**
   * The argument is a String[], so "help" can take several command names at once.
   */
  private static final Command COMMAND = Command.builder("help", new TranslatableMessage(CommandMessages.class, "HELP", "Describe the usage of this program or its commands"), false)

                                                .argument("command", String[].class, new TranslatableMessage(CommandMessages.class, "HELP_COMMAND", "The name of one or more commands to display help for"))

                                                .build();

  private static final Appendable CONSOLE = System.out;
}
