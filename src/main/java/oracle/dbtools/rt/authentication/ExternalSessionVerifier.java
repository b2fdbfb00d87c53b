/*
 * Authenticates a request from headers set by an external system in front of the server. The user
 * name comes from one configured header and optional comma-separated roles come from a second one.
 * activate() reads both header names from global configuration. If no user header is configured or
 * the request carries no user value, the result is UNKNOWN, so the next authenticator in the realm
 * gets its turn.
 */
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.HeaderCallback;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authentication.apex.SessionVerifierBase;

/**
 * Allow an external system to specify the current user via a header value.
 */
@Service(priority = 2)
@Authenticates(AuthenticationRealm.RESOURCE_TEMPLATES)
public class ExternalSessionVerifier extends SessionVerifierBase implements RealmAuthenticator
{
  private String externalUserHeader;
  private String externalRolesHeader;

  public ExternalSessionVerifier()
  {
  }

  @Override
  public AuthenticationResult authenticate(final CallbackHandler callbackHandler)
  {
    if (!NullOrEmpty.nullOrEmpty(externalUserHeader)) {
      final HeaderCallback userCallback = new HeaderCallback(externalUserHeader);
      callback(callbackHandler, userCallback);
      final String user = userCallback.getValue();
      // Stays empty when no roles header is configured or the request leaves it blank; the user is
      // still authorized, with no roles.
      String[] roles = {};
      if (!NullOrEmpty.nullOrEmpty(user)) {
        if (!NullOrEmpty.nullOrEmpty(externalRolesHeader)) {
          final HeaderCallback rolesCallback = new HeaderCallback(externalRolesHeader);
          callback(callbackHandler, rolesCallback);
          final String text = rolesCallback.getValue();
          if (!NullOrEmpty.nullOrEmpty(text)) {
            // The roles header text is split on commas into separate role names.
            roles = Text.commaDelimited(text);
          }
        }
        // Reached only with a non-empty user; the outcome comes from authorize() with the
        // collected roles.
        return authorize(callbackHandler, user, roles);
      }
    }
    return AuthenticationResult.unknown();
  }

  protected void activate(final ServiceProperties props)
  {
    // Read once at activation, so configuration changes made later are not seen until the service
    // is activated again.
    externalUserHeader = GlobalConfiguration.globalConfiguration().get(EXTERNAL_USER_HEADER);
    externalRolesHeader = GlobalConfiguration.globalConfiguration().get(EXTERNAL_ROLES_HEADER);
  }

  /**
   * External user header property: {@value}
   */
  public final static String EXTERNAL_USER_HEADER = "security.externalUserHeader";

  /**
   * External roles header property: {@value}
   */
  public final static String EXTERNAL_ROLES_HEADER = "security.externalRolesHeader";
}
