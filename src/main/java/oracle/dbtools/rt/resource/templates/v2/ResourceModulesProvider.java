package oracle.dbtools.rt.resource.templates.v2;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;

/**
 * A store of resource modules.
 */
public interface ResourceModulesProvider extends TenantEntityStorage<ResourceModule>, ExistingEntity<ResourceModule> {

	/**
	 * The caller's modules, less the product's internal ones.
	 */
	Iterable<ResourceModule> modules(Transaction txn, CompoundPrincipal principal);
}
