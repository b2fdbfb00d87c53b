/*
 * Stores tenant-scoped entities in a Berkeley DB entity store through BDBEntityStorage, keyed by
 * TenantIdentifier. Reads on behalf of a principal are limited to the key range of that
 * principal's tenant id and copied into a list, so the cursor can be closed before the result is
 * returned. Stores in the CREATE, OVERWRITE and CACHE modes first give an instance with no id one
 * generated for the principal's tenant. dump and toString list every entity of every tenant, one
 * per line.
 */
package oracle.dbtools.rt.home.tenants;

import com.sleepycat.persist.EntityCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.IdGenerator;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.tenants.TenantPrincipal;

public class TenantStorageDelegate<T extends TenantEntity>
extends BDBEntityStorage<TenantIdentifier, T> implements TenantEntityStorage<T>
{

  public TenantStorageDelegate(DataStore store, Class<T> type, Class<?> childType, String parentIdFieldName)
  {
    super(store, TenantIdentifier.class, type, childType, parentIdFieldName);
  }
  
  /**
   * Opens its own transaction and a cursor over all entities with no tenant filter. Both are
   * closed in the finally block even when appending fails, and an IOException from the Appendable
   * is rethrown unchecked.
   */
  public void dump(Appendable out)
  {
    EntityCursor<T> all = null;

    Transaction txn = null;
    try
    {
      txn = store.newTransaction();

      all = DataStores.track(entities.entities(DataStores.unwrap(txn), null));

      for (Iterator<T> iterator = all.iterator(); iterator.hasNext();)
      {
        TenantEntity entity = iterator.next();
        try
        {
          out.append(entity.toString());
          out.append("\n");
        }
        catch (IOException e)
        {
          throw new RuntimeException(e);
        }
      }

    }
    finally
    {
      Closeables.close(all, txn);
    }

  }

  @Override
  public Iterable<T> entities(Transaction txn, CompoundPrincipal principal)
  {
    EntityCursor<T> all = null;

    // The entities are copied into a list because the cursor is closed in the finally block, so a
    // lazy iterable would outlive its cursor.
    ArrayList<T> results = new ArrayList<T>();
    try
    {
      all = DataStores.track(byTenant(txn, TenantPrincipal.tenant(principal)));

      for (Iterator<T> iterator = all.iterator(); iterator.hasNext();)
      {
        TenantEntity entity = iterator.next();
        results.add(type.cast(entity));
      }
    }

    finally
    {
      Closeables.close(all);
    }

    return results;
  }

  @Override
  public T store(StoreMode storeMode, Transaction txn, CompoundPrincipal principal, T instance)
  {
    switch (storeMode)
    {
    case CREATE:
    case OVERWRITE:
    case CACHE:
      // Only a missing id is filled in; an id that is already set is kept, and the other modes
      // pass the instance through untouched.
      if (instance.id() == null)
      {
        instance.id(newId(principal));
      }
      break;
    default:
      break;
    }

    return super.store(storeMode, txn, principal, instance);
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    dump(builder);
    return builder.toString();
  }

  protected EntityCursor<T> byTenant(Transaction txn, TenantPrincipal tenant)
  {
    // Both bounds come from the same tenant id and both are inclusive, so the cursor covers only
    // that tenant's keys.
    long id = TenantPrincipal.id(tenant).longValue();

    return entities.entities(DataStores.unwrap(txn), BDBIdentifiers.from(Long.valueOf(id)), true, BDBIdentifiers.to(Long.valueOf(id)), true, null);
  }

  protected TenantIdentifier newId(CompoundPrincipal principal)
  {
    TenantPrincipal tenant = TenantPrincipal.tenant(principal);

    return idGenerator.newId(tenant);

  }

  /**
   * Acquired once per storage instance, when it is constructed.
   */
  private final IdGenerator idGenerator = ServiceLocator.acquire(IdGenerator.class);
}
