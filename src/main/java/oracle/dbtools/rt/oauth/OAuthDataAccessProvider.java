/*
 * Answers bearer-token checks for the OAuthProvider service by passing the principal, the scope id
 * and the token unchanged to the injected OAuthDataAccess; it adds no checks of its own.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Bearer tokens checked by the OAuth data access: the session of the token, and its approval.
 */
@Service(provides = OAuthProvider.class)
public class OAuthDataAccessProvider implements OAuthProvider
{
  @Override
  public BearerTokenVerification validateBearerToken( CompoundPrincipal principal, TenantIdentifier scopeId, String token )
  {
    return access.accessGranted( principal, scopeId, token );
  }

  @Reference
  private OAuthDataAccess access;
}
