/*
 * A mutable holder through which a JAAS callback handler hands back the request's principal; it
 * stays null until setPrincipal is called.
 */
package oracle.dbtools.rt.oauth;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Asks for the principal of the request being authenticated.
 */
public class CompoundPrincipalCallback implements Callback
{
  public CompoundPrincipal getPrincipal()
  {
    return principal;
  }

  public void setPrincipal( CompoundPrincipal principal )
  {
    this.principal = principal;
  }

  private CompoundPrincipal principal;
}
