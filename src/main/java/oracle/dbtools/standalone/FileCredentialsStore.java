/*
 * Reads and writes the credentials file. realm() returns a Realm that reloads the file through
 * FileAuthenticator whenever its modification time changes, and wraps each FileUser as a User.
 * put() rewrites the whole file to add or replace one user's line, with the line built by
 * FileUser.line.
 */
package oracle.dbtools.standalone;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.file.FileAuthenticator;
import oracle.dbtools.rt.authentication.file.FileUser;

/**
 * The credentials file, as the runtime's FileAuthenticator reads it: one line a user,
 * name;{SSHA-512}hash;role1,role2.
 */
class FileCredentialsStore {

    /**
     * A realm over the file; the file is read again when it has changed.
     */
    static Realm realm(final String name, final File credentials) {
        return new Realm() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public synchronized User user(String userName) {
                // The file is read again only when its modification time differs from the one seen
                // at the last read. A missing file reports 0, which differs from the initial -1.
                if (credentials.lastModified() != read) {
                    read = credentials.lastModified();
                    users = FileAuthenticator.read(credentials);
                }
                final FileUser user = users.get(userName);
                // Each lookup builds a new wrapper that delegates to the FileUser of the map in
                // force at that moment.
                return user == null ? null : new User() {
                    @Override
                    public String getName() {
                        return user.name();
                    }

                    @Override
                    public boolean validate(char[] password) {
                        return user.validate(password);
                    }

                    @Override
                    public boolean isInRole(String role) {
                        // An exact, case-sensitive match against the user's roles.
                        return Arrays.asList(user.roles()).contains(role);
                    }
                };
            }

            // -1 forces the first lookup to read the file.
            private long read = -1;
            private Map<String, FileUser> users;
        };
    }

    /**
     * Writes the user's line in place of the lines of that user, or at the end; true when the
     * user was there before.
     */
    static boolean put(File credentials, String name, char[] password, String... roles) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (credentials.exists()) {
            // A missing file is treated as empty, so the first put creates it with a single line.
            InputStream in = Files.inputStream(credentials);
            try {
                BufferedReader reader = new BufferedReader(Text.reader(in));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } finally {
                Closeables.close(in);
            }
        }
        String entry = FileUser.line(name, password, roles);
        boolean existed = false;
        // The walk runs from the end, so the last line of the name is replaced and any earlier
        // lines of it are removed. Example: for name a, the lines [a, b, a] become [b, entry].
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            // Lines starting with optional whitespace and # are comments and are kept untouched.
            // The name is the text before the first ';', compared exactly.
            if (!line.matches("^\\s*#.*$") && line.split(";")[0].equals(name)) {
                if (existed) {
                    lines.remove(i);
                } else {
                    lines.set(i, entry);
                    existed = true;
                }
            }
        }
        if (!existed) {
            lines.add(entry);
        }
        // The whole file is rewritten, with every line ending in "\n" whatever ending it had
        // before.
        OutputStream out = Files.outputStream(credentials);
        try {
            for (String line : lines) {
                out.write(Text.getBytes(line + "\n"));
            }
        } finally {
            Closeables.close(out);
        }
        // True when at least one line of the name was found.
        return existed;
    }
}
