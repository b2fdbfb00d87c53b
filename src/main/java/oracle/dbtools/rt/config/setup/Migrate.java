/*
 * Implements the migrate command, which turns an apex-config.xml file in the configuration home
 * into the newer configuration set. It opens the shared configuration provider and asks ApexConfig
 * to convert the file against the current configurations. If a result comes back, it adds an apex
 * configuration, asks for REST credentials through Setup.restfulServicesConf, saves the result,
 * deletes the old file and may then convert resource templates. The provider is torn down in a
 * finally block whether or not a step fails.
 */
package oracle.dbtools.rt.config.setup;

import java.io.Console;
import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.jdbc.JDBCCallProvider;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.resource.templates.V1ResourceTemplates;
import oracle.dbtools.rt.tenants.Tenants;

@Service
public class Migrate implements CommandProvider {
    @Override
    public Command command() {
        return COMMAND;
    }

    @Override
    public void execute(final CommandContext context,
                        final AssociativeArray<String, Object> values) throws Exception {
        File home = context.home();
        ConfigurationsProvider.INSTANCE.setup();
        try {
            Console console = System.console();
            Configurations existing = ConfigurationsProvider.INSTANCE;
            File apexConfig = Files.file(home, "apex-config.xml");
            Configurations migrated = ApexConfig.migrate(apexConfig, existing);
            // A null result is reported as the file not being found, and nothing is changed.
            if (migrated == null) {
                console.printf(SetupMessages.format("MIGRATE_EXISTING_NOT_FOUND", apexConfig));
            } else {
                console.printf(SetupMessages.format("MIGRATE_PROMPT",
                              apexConfig.getAbsoluteFile(),
                              Version.INSTANCE.getProductName(),
                              home.getAbsolutePath()));
                // The migrated defaults supply the user name, falling back to APEX_PUBLIC_USER
                // when it is absent, and the password that is handed on to the REST credential
                // prompts.
                String userName = migrated.get("defaults").get("db.username", "APEX_PUBLIC_USER");
                String pwd = migrated.get("defaults").get("db.password");
                // the apex configuration that setup makes too, so that requests are mapped to its pool
                migrated = ConfigurationsBuilder.builder(migrated).configuration("apex", "db.username", userName).build();
                Configurations fullConf = Setup.restfulServicesConf(console, migrated, "apex", userName, pwd);
                ConfigurationsProvider.INSTANCE.update(fullConf);
                // The old file is deleted only after update returns, so if update throws, the file
                // stays in place.
                apexConfig.delete();
                migrateResourceTemplates(console, home);
            }
        } finally {
            ConfigurationsProvider.INSTANCE.teardown();
        }
    }

    private void migrateResourceTemplates(Console console, File home) throws IOException {
        // An apex_al configuration exists only if REST credentials were set now or earlier;
        // without it no template question is asked.
        if (ConfigurationsProvider.INSTANCE.exists("apex_al")) {
            String migrate = MIGRATE_REST.prompt(console);
            // Answer 1 starts the template migration; any other answer skips it.
            if (migrate.equals("1")) {
                String workspace = APEX_WORKSPACE.prompt(console);
                if (!NullOrEmpty.nullOrEmpty(workspace)) {
                    JDBCCallProvider jdbc = ServiceLocator.acquire(JDBCCallProvider.class);
                    CompoundPrincipal principal = Tenants.anonymousTenant(workspace);
                    // The anonymous tenant principal for the workspace gets its JDBC component
                    // replaced by the JDBC provider's principal before it is passed to
                    // V1ResourceTemplates.migrate.
                    principal =  principal.replace(JDBCPrincipal.class, jdbc.principal(null));
                    TenantEntityTreeStorage storage = ServiceLocator.acquire(TenantEntityTreeStorage.class);
                    V1ResourceTemplates.migrate(principal, home, storage);
                }
            }
        }
    }

    /**
     * Neither setting has a conf key, so their answers are only returned and never stored in a
     * configuration.
     */
    private static final Setting MIGRATE_REST = Setting.setting("DB_REST_MIGRATE", null, null, false, "1", "2");
    private static final Setting APEX_WORKSPACE = Setting.setting("DB_APEX_WORKSPACE", null, null, false);

    private static final Command COMMAND = 
            Command.builder("migrate", new TranslatableMessage(SetupMessages.class, "MIGRATE_DESCRIPTION",
                    "Migrate a 1.x configuration to 2.x format"), true).build();
   
}
