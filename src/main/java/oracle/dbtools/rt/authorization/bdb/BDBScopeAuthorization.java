/*
 * Resolves a scope through BDBScopesProvider and grants READ_WRITE if the principal holds any one
 * of the scope's required roles. It gives NONE if the scope requires roles and the principal holds
 * none of them. It gives PRINCIPAL_UNKNOWN when the scope is not found or lists no roles.
 */
package oracle.dbtools.rt.authorization.bdb;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.authorization.BaseScopeAuthorizationPolicy;
import oracle.dbtools.rt.authorization.RoleMappers;
import oracle.dbtools.rt.authorization.ScopeAuthorizationPolicy;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.bdb.BDBScopesProvider;
import oracle.dbtools.rt.oauth.scope.Scope;

@Service( provides = ScopeAuthorizationPolicy.class )
public class BDBScopeAuthorization extends BaseScopeAuthorizationPolicy {

	@Reference
	private BDBScopesProvider scopes;
	@Reference
	private RoleMappers roles;
	
	@Override
	protected AuthorizationPolicy.Access authorize(CompoundPrincipal principal, TenantIdentifier scopeId) {
		// Stays PRINCIPAL_UNKNOWN when the scope is null or its role list is empty, because the
		// loop then never assigns.
		AuthorizationPolicy.Access access = AuthorizationPolicy.Access.PRINCIPAL_UNKNOWN;
		Scope scope = scopes.entity(null, principal, scopeId);
		if (scope != null) {
			Iterable<String> requiredRoles = scope.requiredRoles();
			// One of the required roles is enough: the first one the principal holds grants access.
			for (String requiredRole : requiredRoles) {
				if ( roles.isPrincipalInRole(principal, requiredRole) ) {
					access = AuthorizationPolicy.Access.READ_WRITE;
					break;
				} else {
					// Each miss sets NONE, and a later hit overwrites it; for roles [a, b] with
					// only b held, a sets NONE, then b sets READ_WRITE and breaks.
					access = AuthorizationPolicy.Access.NONE;
				}
			}				
		}
		return access;
	}
}
