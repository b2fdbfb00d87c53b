/*
 * Only the two constants exist, since the constructor is private, so realms are compared with ==.
 * A realm supplies the SecurityConfig of the resources it guards. Through notAuthorized it also
 * gives the answer for a failed request: 403, 401, or for OAUTH_CLIENTS a redirect to the form.
 * Before that redirect it stores the PreLogonState that LogonHandler reads.
 */
package oracle.dbtools.rt.authentication;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.session.SessionState;
import oracle.dbtools.rt.web.RedirectException;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.WebException;

/**
 * Where a person logs on, and what a request that is not authenticated is answered.
 */
public final class LogonRealm
{
  /**
   * No logon: a request that is not authenticated is answered 401, one that is not authorized
   * 403.
   */
  public static final LogonRealm NONE = new LogonRealm( "none", AuthenticationRealm.NONE );

  /**
   * The logged-on sessions of the people who approve OAuth clients.
   */
  public static final LogonRealm OAUTH_CLIENTS = new LogonRealm( "oauth", AuthenticationRealm.SESSION );

  /**
   * The realm the request names with its logon-realm parameter, NONE by default.
   */
  public static LogonRealm realm( RequestEntity request )
  {
    // Calling equals on the constant's id makes a missing parameter give NONE rather than fail.
    // Any value other than oauth also gives NONE.
    return OAUTH_CLIENTS.id.equals( Requests.servletRequest( request ).getParameter( "logon-realm" ) ) ? OAUTH_CLIENTS : NONE;
  }

  /**
   * The URI template of the sign-on form.
   */
  public static String logonTemplate()
  {
    return "sign-on/";
  }

  public String id()
  {
    return id;
  }

  public SecurityConfig securityConfig()
  {
    // Every config built here demands a secure channel and pairs this logon realm with its
    // AuthenticationRealm.
    return new SecurityConfig( realm, this, SecurityConstraint.SECURE );
  }

  /**
   * Any authenticated principal is accepted.
   */
  public AuthenticationStatus authorize( CompoundPrincipal principal )
  {
    return AuthenticationStatus.VALID;
  }

  /**
   * A user not logged on in the realm of OAuth clients is sent to the sign-on form, in a new
   * session that remembers the page first asked for; otherwise 401, or 403 when the user is
   * known.
   */
  public WebException notAuthorized( RequestEntity request, AuthenticationStatus status )
  {
    // Checked before the realm, so a known user who lacks rights gets 403 in every realm,
    // OAUTH_CLIENTS included.
    if ( AuthenticationStatus.NOT_AUTHORIZED == status )
    {
      return WebException.forbidden();
    }
    if ( this != OAUTH_CLIENTS )
    {
      return WebException.notAuthorized();
    }
    SessionState session = SessionState.session( request );
    String location;
    // A PreLogonState left by an earlier redirect or a failed logon keeps its location, so
    // repeated trips to the form still end on the first page asked for.
    if ( session != null && session.state() instanceof PreLogonState )
    {
      location = ( (PreLogonState) session.state() ).location();
    }
    else
    {
      HttpServletRequest servletRequest = Requests.servletRequest( request );
      location = servletRequest.getRequestURL() + ( servletRequest.getQueryString() == null ? "" : "?" + servletRequest.getQueryString() );
    }
    // Replacing the session attribute drops any earlier state. The message is null because no
    // logon has failed yet.
    Requests.sessionAttribute( request, SessionState.ATTRIBUTE, new SessionState( LogonHandler.csrfToken(), new PreLogonState( location, null ) ) );
    // Returned, not thrown, so the caller raises it. The target ends in
    // sign-on/?logon-realm=oauth.
    return RedirectException.temporaryRedirect( request.base() + logonTemplate() + "?logon-realm=" + id );
  }

  @Override
  public String toString()
  {
    return id;
  }

  private LogonRealm( String id, AuthenticationRealm realm )
  {
    this.id = id;
    this.realm = realm;
  }

  private final String id;
  private final AuthenticationRealm realm;
}
