package oracle.dbtools.rt.home;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * Finds the stored entity equal to a given one by natural key, such as its name.
 */
public interface ExistingEntity<T> {

  /**
   * The stored entity equal to this one, or null.
   */
  T exists(Transaction txn, CompoundPrincipal principal, T instance);

}
