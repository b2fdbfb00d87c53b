package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityStorage;

/**
 * Storage of an entity type, kept per tenant.
 */
public interface TenantEntityStorage<T extends TenantEntity> extends EntityStorage<TenantIdentifier, T> {

	/**
	 * The entities of the caller's tenant.
	 */
	Iterable<T> entities(Transaction txn, CompoundPrincipal principal);
}
