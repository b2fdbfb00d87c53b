package oracle.dbtools.rt.authentication;

import oracle.dbtools.common.authentication.AuthenticationStatus;
import oracle.dbtools.common.util.CompoundPrincipal;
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
    return new SecurityConfig( realm, this, SecurityConstraint.SECURE );
  }

  /**
   * Any authenticated principal is accepted.
   */
  public AuthenticationStatus authorize( CompoundPrincipal principal )
  {
    return AuthenticationStatus.VALID;
  }

  public WebException notAuthorized( RequestEntity request, AuthenticationStatus status )
  {
    return AuthenticationStatus.NOT_AUTHORIZED == status ? WebException.forbidden() : WebException.notAuthorized();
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
