/*
 * Reads the SessionState attribute through a ServletSessionCallback passed to the handler. It
 * accepts only a state holding the CompoundPrincipal that LogonHandler stores after a good logon.
 */
package oracle.dbtools.rt.authentication;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.session.ServletSessionCallback;
import oracle.dbtools.rt.session.SessionState;

/**
 * The user who logged on in this session, for the resources of the session realm.
 */
@Service(provides = RealmAuthenticator.class)
@Authenticates(AuthenticationRealm.SESSION)
public class SessionVerifier extends AuthenticatorBase implements RealmAuthenticator
{
  @Override
  public AuthenticationResult authenticate( final CallbackHandler callbackHandler )
  {
    final ServletSessionCallback session = new ServletSessionCallback( SessionState.ATTRIBUTE );
    callback( callbackHandler, session );
    final Object state = session.getAttribute();
    // A PreLogonState, any other object or no attribute at all gives unknown rather than valid.
    if ( state instanceof SessionState && ( (SessionState) state ).state() instanceof CompoundPrincipal )
    {
      return AuthenticationResult.valid( (CompoundPrincipal) ( (SessionState) state ).state() );
    }
    return AuthenticationResult.unknown();
  }
}
