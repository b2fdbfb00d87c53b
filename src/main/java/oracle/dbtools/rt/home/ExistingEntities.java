/*
 * Looks among all registered ExistingEntity services for the one whose type argument equals the
 * instance's runtime class, using the same reflection as storage lookup, and delegates to it.
 */
package oracle.dbtools.rt.home;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Asks the ExistingEntity service of the entity's class for the stored entity equal to it.
 */
class ExistingEntities<PK, T extends GenericEntity<PK>> {

  /**
   * The stored entity equal to this one by natural key; null when there is none, or when no
   * service checks entities of its class.
   */
  T exists(Transaction txn, CompoundPrincipal principal, T instance) {
    for (ExistingEntity<?> checker : ServiceLocator.acquireAllAssignable(ExistingEntity.class)) {
      if (instance.getClass().equals(EntityStores.entityType(checker.getClass(), GenericEntity.class))) {
        // Only the first matching checker is asked; its null answer is returned as it is, without
        // trying other checkers.
        return ((ExistingEntity<T>) checker).exists(txn, principal, instance);
      }
    }
    return null;
  }

}
