/*
 * Provides the "user" command. It takes the name and roles from the parsed values and prompts
 * twice for the password on the console. It then stores the user with FileCredentialsStore.put in
 * the credentials file under the context's home folder. Finally it logs whether the user was
 * created or modified and overwrites the password characters.
 */
package oracle.dbtools.standalone;

import java.io.Console;
import java.io.File;
import java.util.Arrays;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.cmds.Command;
import oracle.dbtools.common.cmds.CommandContext;
import oracle.dbtools.common.cmds.CommandProvider;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;

/**
 * The user command: creates a user of the credentials file, or replaces its password and roles.
 */
@Service
public class Users implements CommandProvider {

    @Override
    public Command command() {
        return COMMAND;
    }

    @Override
    public void execute(CommandContext context, AssociativeArray<String, Object> values) throws Exception {
        String user = (String) values.get("user");
        String[] roles = (String[]) values.get("roles");
        Console console = System.console();
        // System.console() is null when no interactive console is attached, so the password cannot
        // be prompted without echo and the command fails instead.
        if (console == null) {
            throw new IllegalStateException(StandaloneMessages.format("NEEDCONSOLE"));
        }
        char[] password = password(console, user);
        try {
            File credentials = Files.file(context.home(), Standalone.CREDENTIALS);
            // A missing roles argument stores the user with no roles. Because put replaces the
            // whole line, running the command again without roles clears any earlier ones.
            boolean existed = FileCredentialsStore.put(credentials, user, password, roles == null ? new String[0] : roles);
            LOG.info(StandaloneMessages.format(existed ? "MODIFYUSER" : "CREATEDUSER", user));
        } finally {
            // The password is overwritten even when put throws.
            Arrays.fill(password, ' ');
        }
    }

    /**
     * Asks until a password that is not empty is given twice alike.
     */
    private static char[] password(Console console, String user) {
        while (true) {
            // The "%s" format keeps any % in the message text from being read as a format
            // directive.
            char[] first = console.readPassword("%s", StandaloneMessages.format("ENTERPASSWORD", user));
            // readPassword returns null at end of input; both null and an empty entry ask again.
            if (first == null || first.length == 0) {
                console.printf("%s%n", StandaloneMessages.format("PASSWORDMAKEUP"));
                continue;
            }
            char[] second = console.readPassword("%s", StandaloneMessages.format("PASSWORDCONFIRM"));
            boolean match = Arrays.equals(first, second);
            // A null second entry makes Arrays.equals false, so the loop asks again.
            if (second != null) {
                Arrays.fill(second, ' ');
            }
            if (match) {
                return first;
            }
            Arrays.fill(first, ' ');
            console.printf("%s%n", StandaloneMessages.format("PASSWORDDONOTMATCH"));
        }
    }

    private static final Command COMMAND = Command.builder("user", new TranslatableMessage(StandaloneMessages.class, "USER", "Create or update a user of the standalone server"), true)
            .argument("user", String.class, new TranslatableMessage(StandaloneMessages.class, "ENTERUSERNAME", "The name of the user"))
            .argument("roles", String[].class, new TranslatableMessage(StandaloneMessages.class, "ROLES", "The roles of the user"))
            .build();

    private static final Log LOG = Log.get(Users.class);
}
