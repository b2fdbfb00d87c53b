/*
 * Entity tree storage service for tenant entities keyed by TenantIdentifier, built on
 * EntityTreeStorageBase.
 */
package oracle.dbtools.rt.home.tenants;

import java.security.Principal;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.EntityTreeStorageBase;
import oracle.dbtools.rt.home.IdGenerator;
import oracle.dbtools.rt.tenants.TenantPrincipal;

@Service
public class TenantEntityTreeStorage extends EntityTreeStorageBase<TenantIdentifier, TenantEntity> {
	@Override
	public TenantEntity entity(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier entityId,
			final Class<? extends TenantEntity> type) {
		return super.entity(txn, principal, entityId, type);
	}

	@Override
	protected TenantIdentifier newId(final Principal principal) {
		TenantPrincipal tenant = TenantPrincipal.tenant(principal);
		return idGenerator.newId(tenant);
	}

	@Reference
	IdGenerator idGenerator;
}
