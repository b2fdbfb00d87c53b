package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.SecondaryIndex;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantEntityStorageProviderBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The pending approvals, found by the client's state.
 */
@Service(provides = { PendingApprovals.class, EntityStorage.class })
public class PendingApprovals extends TenantEntityStorageProviderBase<PendingApproval>
{
    public PendingApproval byClientState(final Transaction txn, final CompoundPrincipal caller, final String state)
    {
        // Returns null when no pending approval has that state; the principal is accepted but not
        // used.
        return byClientState.get(DataStores.unwrap(txn), state, null);
    }

    @Override
    protected void activate(final ServiceProperties props)
    {
        super.activate(props);
        // The index name must match the clientState secondary key field of PendingApproval
        // exactly.
        byClientState = entities.getSecondaryIndex(String.class, "clientState");
    }

    @Override
    protected Class<PendingApproval> entityType()
    {
        return PendingApproval.class;
    }

    private SecondaryIndex<String, TenantIdentifier, PendingApproval> byClientState;
}
