/*
 * OAuthDataAccessProvider implements this by calling OAuthDataAccess.accessGranted with the same
 * arguments.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Checks bearer tokens against what it knows of the approvals behind them.
 */
public interface OAuthProvider
{
  BearerTokenVerification validateBearerToken( CompoundPrincipal principal, TenantIdentifier scopeId, String token );
}
