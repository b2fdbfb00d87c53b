/*
 * Handles the POST of the sign-on form. The fields become credentials, LOGON checks them, and the
 * outcome is written into the session as a new SessionState before a redirect. Success stores the
 * user's CompoundPrincipal and goes to the location saved in the PreLogonState by
 * LogonRealm.notAuthorized. Failure stores a PreLogonState with that same location and the INVALID
 * message, then returns to the form. Both paths end by throwing RedirectException, and both put a
 * fresh token from csrfToken into the session.
 */
package oracle.dbtools.rt.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.authentication.AuthenticationResult;
import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * The post of the sign-on form: the user named with a password that the Authenticator services
 * accept is kept in the session, and sent back to the page first asked for; otherwise the form
 * is shown again with its message. The form's CSRF token must match the session's.
 */
@Service(provides = ResourceDispatcher.class)
public class LogonHandler extends RequestHandler
{
  public LogonHandler()
  {
    super( META_DATA );
  }

  @Override
  protected Entity post( final RequestEntity request ) throws IOException
  {
    final FormFields form = Requests.formFields( request );
    final String user = (String) form.get( "username" );
    final String password = (String) form.get( "password" );
    // A missing username or password field gives null credentials, so the authenticators have
    // nothing to check. The empty braces make an anonymous subclass of BaseHandler.
    final BaseHandler credentials = new BaseHandler( request, user == null || password == null ? null : Pair.pair( user, password.toCharArray() ) ) {
    };
    final AuthenticationResult result = LOGON.authenticate( credentials );
    final SessionState session = SessionState.session( request );
    // Without a saved PreLogonState, as when the form is opened directly, the destination after
    // logon falls back to request.base().
    final PreLogonState preLogon = (PreLogonState) ( session.state() instanceof PreLogonState ? session.state() : new PreLogonState( request.base(), null ) );
    if ( AuthenticationStatus.VALID == result.status() )
    {
      // Replaces the session state, so the session now holds the principal that SessionVerifier
      // later reads, plus a new CSRF token.
      Requests.sessionAttribute( request, SessionState.ATTRIBUTE, new SessionState( csrfToken(), CompoundPrincipal.compound( principals( result ) ) ) );
      throw RedirectException.temporaryRedirect( preLogon.location() );
    }
    // The location is carried over, so a later successful attempt still returns to the page first
    // asked for.
    Requests.sessionAttribute( request, SessionState.ATTRIBUTE, new SessionState( csrfToken(), new PreLogonState( preLogon.location(), INVALID ) ) );
    // The logon-realm parameter is passed on, so the form keeps its realm after the failed
    // attempt.
    throw RedirectException.temporaryRedirect( request.base() + LogonRealm.logonTemplate() + "?logon-realm=" + LogonRealm.realm( request ).id() );
  }

  /**
   * The user and roles an authenticator found, as principals the session can keep: the first
   * one names the user, the others its roles.
   */
  private static Principal[] principals( final AuthenticationResult result )
  {
    String user = null;
    final List<String> roles = new ArrayList<String>();
    // The order of the result matters: for alice, admin, dev the session gets User alice and Roles
    // admin and dev.
    for ( final Principal principal : result )
    {
      if ( user == null )
      {
        user = principal.getName();
      }
      else
      {
        roles.add( principal.getName() );
      }
    }
    return Principals.principals( user, roles.toArray( new String[roles.size()] ) );
  }

  /**
   * A random UUID string. A new one is made for each session state written here and in
   * LogonRealm.notAuthorized.
   */
  static String csrfToken()
  {
    return UUID.randomUUID().toString();
  }

  /**
   * Bound to POST on the sign-on template, over a secure channel with no authentication, and with
   * CSRF token validation turned on.
   */
  private static final RequestHandlerMetaData META_DATA = RequestHandlerMetaData.builder( LogonRealm.logonTemplate(), HttpMethod.POST )
      .securityConfig( SecurityConfigs.SECURE ).validateCSRFToken( true ).build();

  private static final LogonAuthenticatorBase LOGON = new LogonAuthenticatorBase() {
  };

  /**
   * Resolved to text once, when the class loads, and stored in PreLogonState as the sign-on
   * message.
   */
  private static final String INVALID = new TranslatableMessage( ResourceTemplateMessages.class, "LogonHandler.0",
      "The username or password is not correct" ).toString();
}
