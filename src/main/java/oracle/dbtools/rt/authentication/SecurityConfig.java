/*
 * An immutable value pairing a realm, a LogonRealm and a SecurityConstraint. Each part is compared
 * with ==, which holds for the enum realm and for LogonRealm, whose only instances are its
 * constants.
 */
package oracle.dbtools.rt.authentication;

import oracle.dbtools.rt.web.SecurityConstraint;

/**
 * How a resource is protected: the realm that authenticates its requests, the logon realm that
 * answers those not authenticated, and the channel it needs.
 */
public final class SecurityConfig
{
  public SecurityConfig( AuthenticationRealm realm, LogonRealm logonRealm, SecurityConstraint constraint )
  {
    this.realm = realm;
    this.logonRealm = logonRealm;
    this.constraint = constraint;
  }

  public AuthenticationRealm realm()
  {
    return realm;
  }

  public LogonRealm logonRealm()
  {
    return logonRealm;
  }

  public SecurityConstraint constraint()
  {
    return constraint;
  }

  @Override
  public boolean equals( Object other )
  {
    if( !( other instanceof SecurityConfig ) )
    {
      return false;
    }
    SecurityConfig o = (SecurityConfig) other;
    return realm == o.realm && logonRealm == o.logonRealm && constraint == o.constraint;
  }

  @Override
  public int hashCode()
  {
    // logonRealm is left out of the hash. That stays consistent with equals, since equal configs
    // also share realm and constraint.
    return realm.hashCode() * 31 + constraint.hashCode();
  }

  @Override
  public String toString()
  {
    return "SecurityConfig [realm=" + realm + ", logonRealm=" + logonRealm + ", constraint=" + constraint + "]";
  }

  private final AuthenticationRealm realm;
  private final LogonRealm logonRealm;
  private final SecurityConstraint constraint;
}
