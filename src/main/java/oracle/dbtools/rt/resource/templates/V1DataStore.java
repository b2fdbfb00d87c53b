/*
 * Opens the version 1 Berkeley DB store kept in the "bdb" subfolder of the given folder. It logs
 * at fine level when migration of that store starts and again when the store is closed.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.rt.home.DataStoreHelper;

/**
 * Data store for the version 1 resource template storage.
 */
public class V1DataStore extends DataStoreHelper {
  V1DataStore (File folder) {    
    super (bdbFolder (folder));
    LOG.fine ("Migrating Resource Template data stored in: " + folder ());
  }
  
  @Override
  public void close () throws IOException {
    // The completion message is logged only after the underlying close returns.
    super.close ();
    LOG.fine ("Completed migration of: " + folder ());
  }

  private static File bdbFolder (File folder) {
    return Files.file (folder, BDB_FOLDER);
  }

  private final static String BDB_FOLDER = "bdb";
  
  private static final Log LOG = Log.get (V1DataStore.class);
}
