/*
 * Fronts the scope store. entities returns every scope the store gives the caller, and scopes
 * returns that list filtered by TenantIdentifiers.removeInternal.
 */
package oracle.dbtools.rt.oauth.scope;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.bdb.BDBScopesProvider;

/**
 * The OAuth scopes that a caller sees: those of the entity store, less the product's internal
 * ones.
 */
@Service
public class Scopes {

	public Iterable<Scope> scopes(Transaction txn, CompoundPrincipal principal) {
		// Roles reads entities rather than this filtered view, so internal scopes still contribute
		// their required roles.
		return TenantIdentifiers.removeInternal(entities(txn, principal));
	}

	public Iterable<Scope> entities(Transaction txn, CompoundPrincipal principal) {
		return scopes.entities(txn, principal);
	}

	@Reference
	private BDBScopesProvider scopes;
}
