/*
 * Base class for services that store global entities under Long keys. Every EntityStorage call is
 * forwarded to a GlobalEntityStorage that activate builds from the injected DataStore and the
 * subclass's entityType, so calls before activate fail on a null entities field. That storage has
 * no child index, so childIds here yields an empty list and deleteChildren does nothing.
 */
package oracle.dbtools.rt.home.tenants;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.global.GlobalEntity;

public abstract class BaseGlobalStorageProvider<T extends GlobalEntity> implements EntityStorage<Long, T> {

	protected GlobalEntityStorage<T> entities;

	@Reference
	protected DataStore store;

	@Override
	public Iterable<Long> childIds(final Transaction txn, final CompoundPrincipal principal, final Long id) {
		return this.entities.childIds(txn, principal, id);
	}

	@Override
	public void delete(final Transaction txn, final CompoundPrincipal principal, final Long entityId) {
		this.entities.delete(txn, principal, entityId);
	}

	@Override
	public void deleteChildren(final Transaction txn, final CompoundPrincipal principal, final Long entityId) {
		this.entities.deleteChildren(txn, principal, entityId);
	}

	@Override
	public T entity(final Transaction txn, final CompoundPrincipal principal, final Long entityId) {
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

	protected void activate(final ServiceProperties props) {
		this.entities = new GlobalEntityStorage<T>(this.store, this.entityType());
	}

	/**
	 * Subclasses name the persistent class whose primary index backs this storage; it is read
	 * once, during activate.
	 */
	protected abstract Class<T> entityType();
}
