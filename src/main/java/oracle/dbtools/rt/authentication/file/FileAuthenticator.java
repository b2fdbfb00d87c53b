/*
 * Checks a name and password against users cached in memory from a credentials file. activate must
 * run first: it picks the file, stores it and fills the cache. The file is the
 * "security.credentials.file" setting of the "apex" configuration, or "credentials" in the
 * configuration folder. authenticate asks the callback handler for the name and password, rereads
 * the file when the name is not cached, and lets FileUser check the password. Each file line reads
 * name;encoded-hash or name;encoded-hash;group,group.
 */
package oracle.dbtools.rt.authentication.file;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.AuthenticatorBase;
import oracle.dbtools.rt.authentication.Principals;

/** 
 * Authenticates users using user credentials found in files on disk.
 * <p>
 * For user credentials, see {@link FileUser}.
 * 
 * 
 */
@Service(provides = Authenticator.class, priority = 2)
public class FileAuthenticator extends AuthenticatorBase {
	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		final NameCallback nameCallback = new NameCallback("username");
		final PasswordCallback passwordCallback = new PasswordCallback("password", false);
		final Callback[] callbacks = { nameCallback, passwordCallback };

		try {
			// A handler that cannot supply the name or password ends the call with a wrapped
			// exception instead of a result.
			callbackHandler.handle(callbacks);
		} catch (final IOException e) {
			throw wrap(e);
		} catch (final UnsupportedCallbackException e) {
			throw wrap(e);
		}

		final String name = nameCallback.getName();
		final char[] pwd = passwordCallback.getPassword();

		FileUser user = allUsers.get(name);

		// maybe we just started up (or the credentials file was just modified)
		// so go get the credentials and see if user is now known
		if (user == null) {
			// The reread only adds or replaces entries and never removes them, so a user deleted
			// from the file stays cached.
			synchronized (allUsers) {
				final Map<String, FileUser> users = read(credentials);
				allUsers.putAll(users);
			}

			user = allUsers.get(name);
		}

		// A name missing even after the reread gives an unknown result. A wrong password instead
		// gives invalid with no challenge.
		if (user == null) {
			return AuthenticationResult.unknown();
		}

		final boolean valid = user.validate(pwd);

		if (valid) {
			// The user's groups from the file become its role principals.
			return AuthenticationResult.valid(principals(Principals.principals(user.name(), user.roles())));
		}

		return AuthenticationResult.invalid(AuthenticationChallenge.noChallenge());
	}

	protected void activate(final ServiceProperties props) throws Exception {
		final Configuration conf = ConfigurationsProvider.INSTANCE.get("apex");
		// Default location, replaced only when the apex configuration exists and sets the path.
		File credentials = Files.file(ConfigurationFolder.INSTANCE.getFolder(), CREDENTIALS);

		if (null != conf) {
			final String credentialsPath = conf.get("security.credentials.file");

			if (credentialsPath != null) {
				credentials = Files.file(credentialsPath);
			}
		}

		// Kept so authenticate can reread the same file when it meets an unknown name.
		this.credentials = credentials;
		final Map<String, FileUser> users = read(credentials);
		allUsers.putAll(users);
	}

	/**
	 * Returns an empty map when the file does not exist. A name listed twice keeps its later line.
	 */
	public static Map<String, FileUser> read(final File file) {
		final HashMap<String, FileUser> users = new HashMap<String, FileUser>();

		if (file.exists()) {
			InputStream in = null;
			BufferedReader reader = null;

			try {
				in = new BufferedInputStream(Files.inputStream(file));
				reader = new BufferedReader(Text.reader(in));
				String line = reader.readLine();

				while (null != line) {
					// COMMENT matches a whole line whose first non-blank character is '#'.
					if (line.matches(COMMENT) == false) {
						final String parts[] = line.split(FIELD_SEP);

						// A line with one field is skipped, as is a blank line, which splits into
						// a single empty part.
						if (parts.length >= 2) {
							final String name = parts[0];
							final byte[] hash = new byte[SSHA.HASH_LENGTH];
							// decode fills hash and returns the salt. For
							// "alice;{SSHA-512}...;admin,dev" the user is alice with groups admin
							// and dev.
							final byte[] salt = SSHA.decode(parts[1], hash);
							String groups[] = new String[0];

							if (parts.length > 2) {
								groups = parts[2].split(GROUP_SEP);
							}

							users.put(name, new FileUser(name, salt, hash, groups));
						}
					}

					line = reader.readLine();
				}
			} catch (final IOException e) {
				// somehow ignore
			} finally {
				Closeables.close(reader, in);
			}
		}

		return users;
	}

	//
	// FIELDS
	//

	private final ConcurrentHashMap<String, FileUser> allUsers = new ConcurrentHashMap<String, FileUser>();
	/**
	 * Null until activate sets it.
	 */
	private File credentials = null;

	private static final String COMMENT = "^\\s*#.*$";
	private static final String CREDENTIALS = "credentials";
	private static final String FIELD_SEP = ";";
	private static final String GROUP_SEP = ",";
}
