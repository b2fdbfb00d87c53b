/*
 * Base class for tenant entity storage services. Every call, toString included, is forwarded to a
 * TenantStorageDelegate that activate builds from the injected DataStore and from entityType,
 * childType and parentFieldName. All three are therefore read once at activation, and calls made
 * before it hit a null field.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.StoreMode;

public abstract class TenantEntityStorageProviderBase<T extends TenantEntity> implements TenantEntityStorage<T> {

	@Override
	public Iterable<TenantIdentifier> childIds(final Transaction txn, final CompoundPrincipal principal,
			final TenantIdentifier id) {
		return this.entities.childIds(txn, principal, id);
	}

	@Override
	public void delete(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier entityId) {
		this.entities.delete(txn, principal, entityId);
	}

	@Override
	public void deleteChildren(final Transaction txn, final CompoundPrincipal principal,
			final TenantIdentifier entityId) {
		this.entities.deleteChildren(txn, principal, entityId);
	}

	@Override
	public Iterable<T> entities(final Transaction txn, final CompoundPrincipal principal) {
		return this.entities.entities(txn, principal);
	}

	@Override
	public T entity(final Transaction txn, final CompoundPrincipal principal, final TenantIdentifier entityId) {
		return this.entities.entity(txn, principal, entityId);
	}

	@Override
	public Transaction newTransaction(final CompoundPrincipal principal) {
		return this.entities.newTransaction(principal);
	}

	@Override
	public T store(final StoreMode storeMode, final Transaction txn, final CompoundPrincipal principal,
			final T instance) {
		return this.entities.store(storeMode, txn, principal, instance);
	}

	@Override
	public String toString() {
		return this.entities.toString();
	}

	protected void activate(final ServiceProperties props) {
		this.entities = new TenantStorageDelegate<T>(this.store, this.entityType(), this.childType(),
				this.parentFieldName());
	}

	/**
	 * Null by default; a subclass returns its child entity class here, together with
	 * parentFieldName, to describe the child records of this type.
	 */
	protected Class<?> childType() {
		return null;
	}

	protected abstract Class<T> entityType();

	/**
	 * Names the field on the child class that holds the parent's id; null by default, like
	 * childType.
	 */
	protected String parentFieldName() {
		return null;
	}

	protected TenantStorageDelegate<T> entities;

	@Reference
	protected DataStore store;
}
