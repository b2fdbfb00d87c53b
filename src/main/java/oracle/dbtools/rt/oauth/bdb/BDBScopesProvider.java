/*
 * Stores OAuth Scope entities in the tenant entity store and finds them by name through a
 * secondary index that activate() opens. exists() hands the given scope's name to that lookup, so
 * the ExistingEntity check compares scopes only by name.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.SecondaryIndex;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorageProviderBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.scope.Scope;

/**
 * The OAuth scopes kept in the entity store; a scope is the same as a stored one of its name.
 */
@Service(provides = { BDBScopesProvider.class, EntityStorage.class, ExistingEntity.class })
public class BDBScopesProvider extends TenantEntityStorageProviderBase<Scope> implements ExistingEntity<Scope>
{
    public Scope byScopeName(final Transaction txn, final CompoundPrincipal caller, final String name)
    {
        // Runs inside the caller's transaction, unwrapped to the store's own type, and returns
        // null when no scope has the name. The caller principal is not used.
        return byName.get(DataStores.unwrap(txn), name, null);
    }

    @Override
    public Scope exists(final Transaction txn, final CompoundPrincipal caller, final Scope scope)
    {
        return byScopeName(txn, caller, scope.name());
    }

    @Override
    protected void activate(final ServiceProperties props)
    {
        super.activate(props);
        // Opened after the base activation. Until activate has run, byName is null, so byScopeName
        // cannot be called before then.
        byName = entities.getSecondaryIndex(String.class, "name");
    }

    @Override
    protected Class<Scope> entityType()
    {
        return Scope.class;
    }

    private SecondaryIndex<String, TenantIdentifier, Scope> byName;
}
