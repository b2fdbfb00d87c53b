package oracle.dbtools.rt.authorization;

import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Decides whether a principal may use what an OAuth scope protects.
 */
public interface ScopeAuthorizationPolicy extends AuthorizationPolicy<TenantIdentifier>
	{
	}
