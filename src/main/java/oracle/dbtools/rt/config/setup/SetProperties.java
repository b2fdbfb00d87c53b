/*
 * Implements set-properties, which merges every entry of a given properties file into one stored
 * configuration file and saves it. The target is conf/<name>.xml under the home, or defaults.xml
 * directly under the home for the defaults configuration. The name comes from the conf option,
 * defaults to defaults and is lowercased. Values for keys ending in .password are encoded before
 * saving unless they already start with @. A missing properties file is logged as a severe error
 * and nothing is written.
 */
package oracle.dbtools.rt.config.setup;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;

@Service
public class SetProperties implements CommandProvider {
    @Override
    public Command command() {
        return COMMAND;
    }

    @Override
    public void execute(final CommandContext context,
                        final AssociativeArray<String, Object> values) throws Exception {
        String confName = (String)values.get("conf");
        if (confName == null) {
            confName = "defaults";
        }
        // Lowercasing means that a conf value of APEX and one of apex both edit apex.xml.
        confName = confName.toLowerCase();

        String path = (String)values.get("path");
        File propsFile = Files.file(path);
        if (propsFile.exists()) {
            File confFolder = Files.file(context.home(), "conf/");
            File existingFile = Files.file(confFolder, confName + ".xml");
            if ("defaults".equals(confName)) {
                 existingFile = Files.file(context.home(), confName + ".xml");
            }

            Properties existing = new SortedProperties();
            ConfigFiles.load(existing, existingFile);

            Properties props = new SortedProperties();
            ConfigFiles.load(props, propsFile);
            // Entries from the file overwrite same-named stored entries; stored entries not named
            // in the file keep their values.
            for (String name : Iterables.transform(props.keySet(), Iterators.AS_STRING)) {
                String value = props.getProperty(name);
                // Example: db.password=secret and db.password=!secret both become @ followed by
                // Passwords.goingOut("secret"); a value that already starts with @ is stored
                // exactly as given.
                if (isPassword(name) && !value.startsWith("@")) {
                    if (value.startsWith("!")) {
                        value = value.substring(1);
                    }
                    value = "@" + Passwords.goingOut(value);
                }
                existing.put(name, value);
            }
            ConfigFiles.save(existing, existingFile);
            // Only the key names from the file are logged, not their values.
            LOG.info("Modified: " + existingFile.getAbsolutePath() + ", updated properties: " + Iterables.join(props.keySet(), ", "));
        } else {
            LOG.severe(new FileNotFoundException(path));
        }
    }

    private static boolean isPassword(String name) {
        return name.endsWith(".password");
    }

    private static final Log LOG = Log.get(SetProperties.class);

    private static final Command COMMAND = 
            Command.builder("set-properties", new TranslatableMessage(SetupMessages.class, "SET_PROPERTIES_DESCRIPTION",
                    "Edit the value of one or more configuration settings via the specified properties file"), true)
                .option("conf", "conf", String.class, new TranslatableMessage(SetupMessages.class, "SET_PROPERTIES_CONF_OPTION",
                    "The name of the configuration to edit, default value is: defaults"))
                .argument("path", String.class, new TranslatableMessage(SetupMessages.class, "SET_PROPERTIES_PROP_FILE",
                    "The path to the properties file containing the new values"))
                .build();
   
}
