package oracle.dbtools.common.cmds;

import java.io.Console;
import java.io.File;

import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.cmds.ConfigDir;
import oracle.dbtools.common.config.file.ConfigurationFiles;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The command-provider for default behavior when executing the WAR file without a command.
 */
@Service
public class DefaultCommand implements CommandProvider
{
  @Override
  public Command command()
  {
    return COMMAND;
  }

  /**
   * Asks for a folder location and hands it to the given configdir provider as a one-element array
   * under "configdir". Fails fast when no such provider was passed in.
   */
  public void configDir(CommandContext context, CommandProvider configDir) throws Exception
  {
    if (configDir == null)
      throw new IllegalStateException("configdir");

    Console console = System.console();

    String location = "";

    while (NullOrEmpty.nullOrEmpty(location))
      location = CONFIG_DIR.prompt(console);

    AssociativeArrays.Builder<String, Object> arguments = AssociativeArrays.builder();

    arguments.add("configdir", new String[]{location});

    configDir.execute(context, arguments.build());
  }

  @Override
  public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception
  {
    // Standalone starts without asking only when the folder is already configured at launch.
    // Otherwise it depends on the answer given once setup completes.
    ConfigState state = configState(context.hasConfigDir(), context.home());

    boolean startStandalone = state == ConfigState.CONFIGURED;

    // Loop because after creating the configuration folder we'll then need to
    // run setup and then loop back around again
    while (state != ConfigState.CONFIGURED)
    {
      // Each case moves the configuration one step forward. State is recomputed after every pass,
      // so a step that leaves things unchanged runs again.
      switch (state)
      {
        case NEEDS_MIGRATION:
        {
          // We've found existing APEX configuration, let's use it
          CommandProvider migrate = (CommandProvider)values.get("migrate");
          // Migration gets no arguments. Afterwards the folder is expected to count as configured,
          // or else to fall through to NEEDS_CONFIG.
          migrate.execute(context, AssociativeArrays.<String, Object>empty());
          break;
        }

        case NEEDS_DIR_AND_CONFIG:
        {
          // The product is not configured yet, it needs a configuration folder
          System.console().printf(CommandMessages.format("PROMPT_NOT_CONFIGURED", Version.INSTANCE.getProductName()));

          CommandProvider configDir = (CommandProvider)values.get("configdir");

          configDir(context, configDir);

          String configDirLocation = ConfigDir.configDir(context.container());

          // The context is rebuilt so that hasConfigDir reflects the location just chosen.
          context = new CommandContext(context.container(), context.contextPath(), !NullOrEmpty.nullOrEmpty(configDirLocation));

          // Teardown comes before setup so the shared folder instance is rebound to the new
          // location. Home is then pointed at it, so the next configState call inspects the new
          // folder.
          ConfigurationFolder.INSTANCE.teardown();
          ConfigurationFolder.INSTANCE.setup(context.contextPath(), configDirLocation);

          context.home(ConfigurationFolder.INSTANCE.getFolder());
          break;
        }

        case NEEDS_CONFIG:
        {
          // We have a configuration folder, but it's not configured yet, so configure it

          ConfigurationFolder.INSTANCE.logConfigFolder();

          CommandProvider setup = (CommandProvider)values.get("setup");

          setup.execute(context, NO_ARGS);
          break;
        }

        default:
          break;
      }

      // The standalone prompt is only reached on the pass that makes the configuration complete.
      state = configState(context.hasConfigDir(), context.home());

      // If the configuration is now complete, ask whether to start in standalone mode
      if (ConfigState.CONFIGURED == state)
      {
        // STANDALONE defaults to "1", so an empty answer starts standalone and any other answer
        // skips it.
        String startNow = STANDALONE.prompt(System.console());
        if ("1".equals(startNow))
          startStandalone = true;
      }
    }

    // We're configured; let's run standalone if that's what was asked of us
    if (startStandalone)
    {
      CommandProvider standalone = (CommandProvider)values.get("standalone");

      standalone.execute(context, NO_ARGS);
    }
  }

  /**
   * Order matters here. A folder that is already configured is never treated as needing migration,
   * even if it also holds apex-config.xml. The home argument must not be null.
   */
  private ConfigState configState(boolean hasConfigDir, File home)
  {
    boolean exists = home.exists();

    if (exists)
    {
      boolean configured = configured(home);
      if (configured)
        // There is a config folder and it is already configured
        return ConfigState.CONFIGURED;

      // See if it looks like an APEX configuration that needs migration
      if (needsMigration(home))
        return ConfigState.NEEDS_MIGRATION;

      // The folder exists, but it is not configured yet
      return ConfigState.NEEDS_CONFIG;
    }

    // The folder does not exist yet but its location is known, so setup can create and fill it.
    if (hasConfigDir)
      // A config folder location is known, it only needs configuring
      return ConfigState.NEEDS_CONFIG;

    // Nothing there to indicate an existing configuration, so prompt for a
    // config dir and then configure it
    return ConfigState.NEEDS_DIR_AND_CONFIG;
  }

  private boolean needsMigration(File home)
  {
    File apexConfig = apexConfigXml(home);

    return apexConfig.exists();
  }

  File apexConfigXml(File home)
  {
    return Files.file(home, APEX_CONFIG_XML);
  }

  private boolean configured(File home)
  {
    return ConfigurationFiles.isConfigured(home);
  }

  private enum ConfigState
  {
    CONFIGURED,
    NEEDS_MIGRATION,
    NEEDS_CONFIG,
    NEEDS_DIR_AND_CONFIG
  }

  /**
   * Hidden, so help never lists it.
   */
  private static final Command COMMAND = Command.builder("default-cmd", null, true).hidden(true).build();

  private static final Prompt CONFIG_DIR = Prompt.prompt("PROMPT_CONFIG_DIR", null);

  private static final Prompt STANDALONE = Prompt.prompt("PROMPT_START_STANDALONE", "1");

  private static final AssociativeArray<String, Object> NO_ARGS = AssociativeArrays.empty();

  private static final String APEX_CONFIG_XML = "apex-config.xml";
}
