/*
 * The operations a storage service offers for one entity class. Each runs within a transaction the
 * caller supplies and acts for a principal, and newTransaction makes the transaction that the
 * other calls take.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Storage of one type of entity.
 */
public interface EntityStorage<PK, T extends GenericEntity<PK>> {

  /**
   * The ids of the children of an entity; the caller closes what it gets with Closeables.
   */
  Iterable<PK> childIds(Transaction txn, CompoundPrincipal principal, PK id);

  void delete(Transaction txn, CompoundPrincipal principal, PK entityId);

  /**
   * delete removes one entity; deleteChildren removes the entities under it.
   */
  void deleteChildren(Transaction txn, CompoundPrincipal principal, PK entityId);

  T entity(Transaction txn, CompoundPrincipal principal, PK entityId);

  Transaction newTransaction(CompoundPrincipal principal);

  T store(StoreMode mode, Transaction txn, CompoundPrincipal principal, T instance);

}
