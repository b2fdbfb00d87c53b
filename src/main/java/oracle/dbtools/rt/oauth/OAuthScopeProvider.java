package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Knows which OAuth scope protects a path.
 */
public interface OAuthScopeProvider
{
  /**
   * The id of the scope protecting the path, or null when it protects none.
   */
  TenantIdentifier scopeForPath( CompoundPrincipal principal, String path );
}
