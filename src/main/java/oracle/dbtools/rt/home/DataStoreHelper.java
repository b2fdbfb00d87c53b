/*
 * Opens a transactional Berkeley DB JE environment in a folder, creating the folder if needed, and
 * opens an entity store on that environment. It serves as the DataStore: it hands out the store
 * and wraps each new JE transaction in a BDBTransaction. close shuts the store before the
 * environment.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.txn.Transaction;

public class DataStoreHelper
implements Closeable, DataStore {
  
  /*
   * PUBLIC
   */
  
  public DataStoreHelper(File folder) {
    this.folder = folder;
    // The JE environment opens on an existing directory, so the folder is created first.
    if (!folder.exists()) {
      folder.mkdirs();
    }
    EnvironmentConfig envConfig = new EnvironmentConfig();
    envConfig.setAllowCreate(true);
    // The environment and the store must both be transactional, so that beginTransaction and
    // transactional entity access work together.
    envConfig.setTransactional(true);
    environment = new Environment(folder, envConfig);
    StoreConfig storeConfig = new StoreConfig();
    storeConfig.setAllowCreate(true);
    storeConfig.setTransactional(true);
    entityStore = new EntityStore(environment, "", storeConfig);
  }
  
  @Override public void close() 
  throws IOException {
    // The store is closed first because it sits on top of the environment.
    entityStore.close();
    environment.close();
  }
  
  @Override public EntityStore entityStore() {
    return entityStore;
  }
  
  public File folder() {
    return folder;
  }
  
  @Override public Transaction newTransaction() {
    // A null parent and a null config begin a top-level JE transaction with default settings.
    return new BDBTransaction(environment.beginTransaction(null, null));
  }
  
  @Override public String toString() {
    return folder.getAbsolutePath();
  }
  
  /*
   * PRIVATE
   */

  private final EntityStore entityStore;
  private final Environment environment;
  private final File folder;

}
