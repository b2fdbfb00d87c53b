/*
 * Wraps one Berkeley DB primary index for an entity type behind the EntityStorage contract, plus
 * an optional secondary index over a child type keyed by its parent-id field. Each call unwraps
 * the framework Transaction with DataStores.unwrap and hands it to the index; principal and
 * storeMode play no part. Indexes are opened in the constructor, so the DataStore's entity store
 * must already be available then.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.util.Collections;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.GenericEntity;
import oracle.dbtools.rt.home.StoreMode;

class BDBEntityStorage<PK, T extends GenericEntity<PK>> implements EntityStorage<PK, T> {
	protected PrimaryIndex<PK, T> entities;

	protected SecondaryIndex<PK, PK, ?> entitiesByParentId;

	protected final DataStore store;

	protected final Class<T> type;

	public BDBEntityStorage(final DataStore store, Class<PK> primaryKeyType, final Class<T> type,
			final Class<?> childType, final String parentIdFieldName) {

		this.store = store;
		this.type = type;
		EntityStore entityStore = this.store.entityStore();
		this.entities = entityStore.getPrimaryIndex(primaryKeyType, type);

		// The child index is opened only when both childType and parentIdFieldName are given;
		// otherwise it stays null and the child operations return empty or do nothing.
		if ((null != childType) && (null != parentIdFieldName)) {
			PrimaryIndex<PK, ?> childEntities = entityStore.getPrimaryIndex(primaryKeyType, childType);
			this.entitiesByParentId = entityStore.getSecondaryIndex(childEntities, primaryKeyType, parentIdFieldName);
		}
	}

	@Override
	public Iterable<PK> childIds(final Transaction txn, final CompoundPrincipal principal, final PK id) {
		if (null == this.entitiesByParentId) {
			return Collections.emptyList();
		}
		// subIndex(id) narrows to the children whose parent field equals id; the null CursorConfig
		// means default cursor settings.
		return this.entitiesByParentId.subIndex(id).keys(DataStores.unwrap(txn), null);
	}

	@Override
	public void delete(final Transaction txn, final CompoundPrincipal principal, final PK entityId) {
		this.entities.delete(DataStores.unwrap(txn), entityId);
	}

	@Override
	public void deleteChildren(final Transaction txn, final CompoundPrincipal principal, final PK entityId) {
		if (this.entitiesByParentId != null) {
			EntityCursor<PK> children = null;
			try {
				children = this.entitiesByParentId.subIndex(entityId).keys(DataStores.unwrap(txn), null);
				// Deleting through the secondary keys cursor removes each child's primary record,
				// one per step, until next returns null.
				for (PK childId = children.next(); childId != null; childId = children.next()) {
					children.delete();
				}
			} finally {
				// Runs even if a delete throws; children is still null if opening the cursor
				// failed.
				Closeables.close(children);
			}
		}
	}

	@Override
	public T entity(final Transaction txn, final CompoundPrincipal principal, final PK entityId) {
		// Returns null when no record has this key; the null LockMode means default locking.
		return this.entities.get(DataStores.unwrap(txn), entityId, null);
	}

	public <SK> SecondaryIndex<SK, PK, T> getSecondaryIndex(final Class<SK> keyClass, final String keyName) {
		final EntityStore store = this.store.entityStore();
		return store.getSecondaryIndex(this.entities, keyClass, keyName);
	}

	@Override
	public Transaction newTransaction(final CompoundPrincipal principal) {
		return this.store.newTransaction();
	}

	@Override
	public T store(final StoreMode storeMode, final Transaction txn, final CompoundPrincipal principal,
			final T instance) {
		this.entities.put(DataStores.unwrap(txn), instance);
		return instance;
	}

}
