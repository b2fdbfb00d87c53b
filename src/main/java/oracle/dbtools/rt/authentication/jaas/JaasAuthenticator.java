package oracle.dbtools.rt.authentication.jaas;

import java.io.File;
import java.net.URI;

import com.sun.security.auth.login.ConfigFile;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.service.NotAvailableException;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.authentication.AuthenticatorBase;

/** 
 * Authenticates users using {@code JAAS}.
 * <p>
 * Relies on {@code JAAS} configuration which is, by default, found by reading
 * on-disk configuration as specified by the Java runtime's {@code java.security}
 * file, but an override can be specified within configuration. Note that a
 * callback handler implementation (that's provided by the caller) is used.
 * 
 * 
 */
@Service(provides = Authenticator.class, priority = 5)
public class JaasAuthenticator extends AuthenticatorBase {
	/**
	 * Any LoginException gives an unknown result rather than invalid. On success the principals
	 * are whatever the configured login modules added to the new subject.
	 */
	@Override
	public AuthenticationResult authenticate(final CallbackHandler callbackHandler) {
		final Subject subject = new Subject();

		try {
			// The caller's handler answers the login modules' callbacks.
			final LoginContext ctx = new LoginContext(JAAS_APP_NAME, subject, callbackHandler, conf);

			ctx.login();
		} catch (final LoginException e) {
			LOG.fine(e);
			return AuthenticationResult.unknown();
		}

		return AuthenticationResult.valid(subject.getPrincipals());
	}

	/**
	 * The file named by "security.jaas.configFile" is resolved against the configuration folder
	 * and used only if it exists. Otherwise the runtime's default JAAS configuration is used.
	 */
	protected void activate(final ServiceProperties properties) {
		Configuration conf = null;

		try {
			final String jaasConf = GlobalConfiguration.globalConfiguration().get("security.jaas.configFile");

			if (jaasConf != null) {
				final File confFolder = ConfigurationFolder.INSTANCE.getFolder();
				final File confFile = Files.file(confFolder, jaasConf);

				if (confFile.exists()) {
					final URI uri = confFile.toURI();

					if (uri != null) {
						try {
							conf = new ConfigFile(uri);
						} catch (final SecurityException e) {
							LOG.warning(e); // something is badly wrong if we
											// can't get our own installed files
						}
					}
				}
			}
		} catch (final IllegalStateException e) {
			LOG.fine(e);
		}

		if (conf == null) {
			try {
				conf = Configuration.getConfiguration();
			} catch (final SecurityException e) {
				LOG.fine(e);
			}
		}

		AppConfigurationEntry[] appConfigurationEntry = null;

		// Any failure reading the configuration makes the service unavailable, with the failure as
		// the cause.
		try {
			appConfigurationEntry = conf.getAppConfigurationEntry(JAAS_APP_NAME);
		} catch (final Throwable t) {
			final NotAvailableException na = new NotAvailableException(JaasAuthenticator.class);
			na.initCause(t);
			throw na;
		}

		// Without an entry named "listener" the service is unavailable rather than failing each
		// login.
		if ((conf == null) || (appConfigurationEntry == null)) {
			throw new NotAvailableException(JaasAuthenticator.class);
		}

		this.conf = conf;
	}

	private Configuration conf;

	private static final Log LOG = Log.get(JaasAuthenticator.class);

	static final String JAAS_APP_NAME = "listener";
}
