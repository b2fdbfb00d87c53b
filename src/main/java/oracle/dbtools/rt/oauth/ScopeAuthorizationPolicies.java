/*
 * Static helpers over services found through ServiceLocator. One picks the OAuth scope for a path
 * from all OAuthScopeProvider services. The other asks all ScopeAuthorizationPolicy services
 * whether a principal may use a scope.
 */
package oracle.dbtools.rt.oauth;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The scope that protects a path, and whether a principal may use it.
 */
public abstract class ScopeAuthorizationPolicies
{
  /**
   * The scope named by the first scope provider that protects the path; null when none does.
   */
  public static TenantIdentifier scope( CompoundPrincipal principal, String path )
  {
    // Providers are tried in the order acquireAll returns them; once one returns a non-null scope,
    // the rest are not asked.
    for ( OAuthScopeProvider provider : ServiceLocator.acquireAll( OAuthScopeProvider.class ) )
    {
      TenantIdentifier scope = provider.scopeForPath( principal, path );
      if ( scope != null )
      {
        return scope;
      }
    }
    return null;
  }

  /**
   * The first policy, in priority order, that knows the principal decides; with none, the
   * principal may not use the scope.
   */
  public static boolean authorizeScope( CompoundPrincipal principal, TenantIdentifier scopeId )
  {
    for ( ScopeAuthorizationPolicy policy : ServiceLocator.acquireAll( ScopeAuthorizationPolicy.class ) )
    {
      AuthorizationPolicy.Access access = policy.authorize( principal, scopeId );
      // A PRINCIPAL_UNKNOWN answer passes to the next policy. Any other answer ends the search,
      // and the scope is authorized only when writeAccess accepts that answer.
      if ( access != AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN )
      {
        return AuthorizationPolicy.Access.writeAccess( access );
      }
    }
    return false;
  }

  private ScopeAuthorizationPolicies()
  {
  }
}
