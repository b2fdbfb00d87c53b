/*
 * Shared SecurityConfig constants. Every one uses LogonRealm.NONE, so a request that fails them
 * gets 401 or 403 and is never redirected to the sign-on form.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * The ways resources are protected.
 */
public abstract class SecurityConfigs
{
  /**
   * Public.
   */
  public static final SecurityConfig NONE = new SecurityConfig( AuthenticationRealm.NONE, LogonRealm.NONE, SecurityConstraint.NONE );

  /**
   * Public, over a secure channel only.
   */
  public static final SecurityConfig SECURE = new SecurityConfig( AuthenticationRealm.NONE, LogonRealm.NONE, SecurityConstraint.SECURE );

  /**
   * The RESTful services that administer the runtime: authenticated requests over a secure
   * channel.
   */
  public static final SecurityConfig SECURE_REST_SERVICE = new SecurityConfig( AuthenticationRealm.RESOURCE_TEMPLATES, LogonRealm.NONE, SecurityConstraint.SECURE );

  private SecurityConfigs()
  {
  }
}
