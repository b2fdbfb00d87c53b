/*
 * Exposes a persistent entity store and a way to begin transactions on it.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.persist.EntityStore;

import oracle.dbtools.common.txn.Transaction;

public interface DataStore {

  EntityStore entityStore();
  
  Transaction newTransaction();

}
