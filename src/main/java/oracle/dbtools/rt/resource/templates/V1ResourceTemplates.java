/*
 * Migrates version 1 resource templates out of their Berkeley DB store in one pass. Every stored
 * template is gathered into a single default module written to tenant storage, and then each
 * template is deleted from the old store. Both steps run under one transaction on the old store.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.io.InputStream;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.resource.templates.v2.ResourceModuleReader;
import oracle.dbtools.rt.validation.Validator;

/**
 * Performs migration of data for version 1 resource templates.
 */
public abstract class V1ResourceTemplates {
  public static void migrate (CompoundPrincipal principal, File confFolder, TenantEntityTreeStorage storage) {
    DataStore dataStore = null;
    try {
      dataStore = new V1DataStore (confFolder);      
      EntityStore store = dataStore.entityStore ();
      PrimaryIndex<Long, ResourceTemplate> oldTemplates
        = store.getPrimaryIndex (Long.class, ResourceTemplate.class);  
      // The transaction is closed before the data store that created it.
      Transaction txn = dataStore.newTransaction ();
      try {
        addToDefaultModule (txn, oldTemplates, principal, storage);
        // Runs only if storing the module returned without throwing, so a failed write leaves the
        // old templates in place.
        deleteOldTemplates (txn, oldTemplates);
      } finally {
        Closeables.close (txn);
      }
    } finally {
      Closeables.close (dataStore);
    }
  }

  private static void addToDefaultModule (Transaction txn, PrimaryIndex<Long, ResourceTemplate> oldTemplates, CompoundPrincipal principal, TenantEntityTreeStorage storage) {    
    Validator validator = ServiceLocator.acquire (Validator.class);
    EntityCursor<ResourceTemplate> cursor = null;
    InputStream content = null;
    try {      
      // The cursor and the module stream built over it both stay open until storage.store returns.
      cursor = oldTemplates.entities (DataStores.unwrap (txn), null);    
      content = DefaultModule.toInputStream (cursor);
      storage.store (principal, null, content, new ResourceModuleReader (validator),
        StoreMode.OVERWRITE);
    } finally {
      Closeables.close (cursor, content);
    }
  }

  private static void deleteOldTemplates (Transaction txn, PrimaryIndex<Long, ResourceTemplate> oldTemplates) {
    EntityCursor<ResourceTemplate> cursor = null;
    try {
      cursor = oldTemplates.entities (DataStores.unwrap (txn), null);    
      for (ResourceTemplate oldTemplate = cursor.next ();
           oldTemplate != null; oldTemplate = cursor.next ()) {
        // Deletes the entity under the cursor before advancing, one template at a time.
        cursor.delete ();
      }
    } finally {
      Closeables.close (cursor); 
    }
  }  
}
