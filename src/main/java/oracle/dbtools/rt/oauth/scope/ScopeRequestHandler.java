/*
 * Serves a single OAuth scope at the scope URI templates. It reads the scope from the injected
 * BDBScopesProvider. The inherited item handler does the lookup and the JSON rendering, so this
 * class supplies only the storage and the row of values.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.bdb.BDBScopesProvider;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * An OAuth scope of the scopes collection.
 */
@Service(provides = ResourceDispatcher.class)
public class ScopeRequestHandler extends TenantEntityItemRequestHandler<Scope> {

	public ScopeRequestHandler() {
		super(OAuthProfile.SCOPE_URI_TEMPLATES, OAuthProfile.OAUTH_SCOPE_JSON);
	}

	@Override
	protected TenantEntityStorage<Scope> storage() {
		return scopes;
	}

	@Override
	protected ResultRow row(Scope scope) {
		// Roles and modules are flattened into comma-joined strings, so a scope needing roles a
		// and b shows roles as "a,b", and an empty list shows as an empty string.
		return ResultRows.row(new String[] { "name", "title", "description", "roles", "modules" }, new Object[] { scope.name(), scope.title(),
				scope.description(), Iterables.join(scope.requiredRoles(), ","), Iterables.join(scope.modules(), ",") });
	}

	@Reference
	private BDBScopesProvider scopes;
}
