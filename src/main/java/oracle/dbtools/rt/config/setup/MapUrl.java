/*
 * Implements the map-url command. It reads the pattern, type, database name, workspace id and
 * service name from the parsed command values, adds one rule to the stored URL mappings stamped
 * with the current time in milliseconds, and stores the rebuilt mappings. The command declares
 * three options and two positional arguments, pattern and database-name.
 */
package oracle.dbtools.rt.config.setup;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.config.db.PoolMapType;
import oracle.dbtools.common.config.db.UrlMappings;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;

@Service
public class MapUrl implements CommandProvider {
    @Override
    public Command command() {
        return COMMAND;
    }

    @Override
    public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception {
        String pattern = (String) values.get("pattern");
        // The type option's text is converted by PoolMapType.parse before it is used.
        PoolMapType type = PoolMapType.parse((String) values.get("type"));
        String database = (String) values.get("database-name");
        // The workspace-id value is passed in the position that add() takes right after the
        // database name.
        String schema = (String) values.get("workspace-id");
        String serviceName = (String) values.get("service-name");
        // Reads the stored mappings, appends this rule through their builder and stores the result
        // in one chain; the time stamp is taken at the moment of the call.
        UrlMappings.store(UrlMappings.existing().add(pattern, database, schema, serviceName,  type, System.currentTimeMillis()).build());
    }
    
    /**
     * Option and argument names declared here, such as workspace-id with short form w, are the
     * keys execute() reads from the values array, so renaming one here means renaming it there
     * too.
     */
    private static final Command COMMAND = 
            Command.builder("map-url", new TranslatableMessage(SetupMessages.class, "MAP_URL_DESCRIPTION",
                    "Map a URL pattern to the named database connection"), true)
                .option("workspace-id", "w", String.class, new TranslatableMessage(SetupMessages.class, "MAP_URL_WORKSPACE",
                    "Specify the APEX workspace containing RESTful Services, optional for PL/SQL Gateway only connections"))
                .option("type", "t", String.class, new TranslatableMessage(SetupMessages.class, "MAP_URL_TYPE",
                    "Specify the type of the url pattern, one of: regex, base-path, base-url, defaults to regex"))
                .option("service-name", "s", String.class, new TranslatableMessage(SetupMessages.class, "MAP_URL_SERVICE_NAME",
                    "Override the database service name specified in the connection pool configuration. This optional argument can be used to map a rule to a PDB contained within the CDB pointed to by the pool configuration"))
                .argument("pattern",       String.class, new TranslatableMessage(SetupMessages.class, "MAP_URL_PATTERN",
                    "A pattern identifying the set of URLs that should be mapped to the specified database connection"))
                .argument("database-name", String.class, new TranslatableMessage(SetupMessages.class, "MAP_URL_DB_NAME",
                    "The name of the database connection"))
                .build();
}
