/*
 * Implements the setup command, which asks on the console for the connection details of one named
 * database configuration and saves them through the shared configuration provider. It seeds a
 * defaults builder and a builder for the chosen name from the stored configurations, then prompts
 * for host, port, service name or SID, user and password. The result goes to restfulServicesConf,
 * which may add _al and _rt configurations for the REST users, and Migrate reuses that method. The
 * provider is set up before these steps and torn down in a finally block after them.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;

/**
 * Setup provider for database connection configuration
 * 
 */
@Service
public class Setup implements CommandProvider {
    @Override
    public Command command() {
        return COMMAND;
    }

    @Override
    public void execute(final CommandContext context, AssociativeArray<String, Object> values) throws Exception {
        String confName = (String) values.get("database");
        if (confName == null) {
            confName = "apex";
        }
        confName = confName.toLowerCase();
        ConfigurationsProvider.INSTANCE.setup();
        try {

            Console console = System.console();
            Configurations existing = ConfigurationsProvider.INSTANCE;
            ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
            // Depending on how many configurations already exist, this builder may forward most
            // answers into defaults; see ConfigurationBuilder.builder.
            ConfigurationBuilder conf = ConfigurationBuilder.builder(defaults, existing, confName);
            SERVER.prompt(console, conf);
            PORT.prompt(console, conf);
            // Answer 1 asks for a service name; any other answer asks for a SID.
            String choice = SERVICE_OR_SID.prompt(console);
            if ("1".equals(choice)) {
                SERVICE_NAME.prompt(console, conf);
            } else {
                SID.prompt(console, conf);
            }
            String userName = USER.prompt(console, conf);
            // The user name fills the prompt's placeholder; this overload gets no builder, so the
            // password is added to conf on the next line.
            String pwd = PASSWORD.prompt(console, userName);
            conf.add("db.password", pwd);
            // defaults.build() runs after every prompt, so values pushed into defaults during the
            // prompts are included.
            Configurations basicConf = ConfigurationsBuilder.builder(existing).configuration("defaults", defaults.build()).configuration(confName, conf.build());

            Configurations fullConf = restfulServicesConf(console, basicConf, confName, userName, pwd);
            ConfigurationsProvider.INSTANCE.update(fullConf);
        } finally {
            ConfigurationsProvider.INSTANCE.teardown();
        }
    }

    /**
     * Builds the _al and _rt configurations for the APEX_LISTENER and APEX_REST_PUBLIC_USER
     * accounts against a defaults builder made from the given configurations. The usernames are
     * always set, and the credentials answer picks the passwords: 2 reuses pwd for both, 1 asks
     * for each separately, and any other answer returns the input unchanged.
     */
    static Configurations restfulServicesConf(Console console, Configurations existing, String confName,
            String userName, String pwd) {
        final String alConfName = confName + AL_SUFFIX;
        final String rtConfName = confName + RT_SUFFIX;
        boolean restConfigured = false;
        ConfigurationBuilder defaults = ConfigurationBuilder.defaults(existing);
        // Names ending in _al and _rt always give NORMAL builders, so entries equal to the
        // defaults are left out.
        ConfigurationBuilder al = ConfigurationBuilder.builder(defaults, existing, alConfName);
        ConfigurationBuilder rt = ConfigurationBuilder.builder(defaults, existing, rtConfName);
        // The three arguments fill the question's placeholders, and its default answer is 1.
        String choice = SAME_REST_CREDENTIALS.prompt(console, APEX_LISTENER, APEX_REST_PUBLIC_USER, userName);
        al.add("db.username", APEX_LISTENER);
        rt.add("db.username", APEX_REST_PUBLIC_USER);
        if ("2".equals(choice)) {
            al.add("db.password", pwd);
            rt.add("db.password", pwd);
            restConfigured = true;
        } else if ("1".equals(choice)) {
            String alPwd = PASSWORD.prompt(console, APEX_LISTENER);
            al.add("db.password", alPwd);
            String rtPwd = PASSWORD.prompt(console, APEX_REST_PUBLIC_USER);
            rt.add("db.password", rtPwd);
            restConfigured = true;
        }

        if (restConfigured) {
            return ConfigurationsBuilder.builder(existing).configuration(alConfName, al.build())
                    .configuration(rtConfName, rt.build());
        } else {
            // Example: with answer 3 nothing REST-related is saved, and the usernames added above
            // are discarded.
            return existing;
        }
    }

    private static final String RT_SUFFIX = "_rt";
    private static final String AL_SUFFIX = "_al";
    private static final String APEX_LISTENER = "APEX_LISTENER";
    static final String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";
    private static final String APEX_REST_PUBLIC_USER = "APEX_REST_PUBLIC_USER";
    private static final Command COMMAND = Command
            .builder("setup", new TranslatableMessage(SetupMessages.class, "DESCRIPTION",
                    "Configure database connection"), true)
            .option("database", "db", String.class, new TranslatableMessage(SetupMessages.class, "DB_OPTION",
                    "Name of the database connection to configure, default value is: apex")).build();
    private static final Setting PASSWORD = Setting.setting("DB_PWD", "db.password", null, true);
    private static final Setting PORT = Setting.setting("DB_SERVER_PORT", "db.port", "1521");
    private static final Setting SAME_REST_CREDENTIALS = Setting.setting("DB_REST_CREDENTIALS", null, "1", false, "1",
            "2", "3");
    private static final Setting SERVER = Setting.setting("DB_SERVER_NAME", "db.hostname", "localhost");
    private static final Setting SERVICE_NAME = Setting.setting("DB_SERVICE_NAME", "db.servicename", null);
    private static final Setting SID = Setting.setting("DB_SERVICE_ID", "db.sid", "xe");
    private static final Setting SERVICE_OR_SID = Setting.setting("DB_CHOOSE_SID_OR_SERVICE", null, "1", false, "1",
            "2");
    private static final Setting USER = Setting.setting("DB_USER", "db.username", APEX_PUBLIC_USER);
}
