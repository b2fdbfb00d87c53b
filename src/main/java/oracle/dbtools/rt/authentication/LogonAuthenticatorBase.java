/*
 * Logon authentication that asks every Authenticator service in turn and stops at the first one
 * that answers VALID or INVALID. UNKNOWN, or any other status, moves on to the next one. If none
 * decides, the result is INVALID with no challenge, so this method never reports UNKNOWN.
 */
package oracle.dbtools.rt.authentication;

import java.util.logging.Level;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationChallenge;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.Authenticator;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;

/**
 * Base class of logon authentication providers.  Logon providers are typically
 * those providers which require interaction with the consuming user (i.e., logon
 * page versus an HTTP Basic Authorization header).
 *
 */
public abstract class LogonAuthenticatorBase extends AuthenticatorBase
{
  protected LogonAuthenticatorBase()
  {
  }

  @Override
  public AuthenticationResult authenticate(final CallbackHandler callbackHandler)
  {
    // The full set of Authenticator services is fetched on every call and tried in the order the
    // locator returns.
    final Iterable<Authenticator> authenticators = ServiceLocator.acquireAll(Authenticator.class);

    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Available authenticators: " + Iterables.join(authenticators, ", "));
    }

    for (final Authenticator auth : authenticators) {
      final AuthenticationResult result = auth.authenticate(callbackHandler);

      switch (result.status()) {
      case INVALID:
        LOG.fine("Invalid credentials asserted by: " + auth);
        return result;
      case VALID:
        LOG.fine("valid credentials asserted by: " + auth);
        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("valid credentials asserted by: " + auth + " found: " + Iterables.join(result, ", "));
        }
        return result;
      case UNKNOWN:
        // Deliberately falls through to an empty default, so the loop continues with the next
        // authenticator.
        LOG.fine("unknown principal asserted by: " + auth);
      default:
      }
    }

    LOG.fine("No authentication match found");

    // No challenge is attached, so AuthenticationException.authenticationException returns the
    // base failure unchanged.
    return AuthenticationResult.invalid(AuthenticationChallenge.noChallenge());
  }

  private final Log LOG = Log.get(LogonAuthenticatorBase.class);
}
