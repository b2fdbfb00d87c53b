/*
 * Stores Approval records per tenant and registers itself as the ExistingEntity check for
 * Approval. exists treats an approval as already present when the same user already holds one for
 * the same client, found by scanning that user's approvals. The userId secondary index used for
 * that scan is opened in activate, so forUserId works only after activation.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.SecondaryIndex;

import java.util.Objects;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorageProviderBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

@Service(
    provides = { Approvals.class, EntityStorage.class, ExistingEntity.class },
    properties = @Property(name = "oracle.dbtools.rt.home.ExistingEntity",
                           value = "oracle.dbtools.rt.oauth.bdb.Approval")
    )
@SuppressWarnings("configuration")
public class Approvals
    extends TenantEntityStorageProviderBase<Approval>
    implements ExistingEntity<Approval>
{

    // Returns the first stored approval of the same user whose client id equals the given one, or
    // null when none matches; Objects.equals lets two null client ids match.
    @Override
    public Approval exists(
        final Transaction txn,
        final CompoundPrincipal caller,
        final Approval approval)
    {
        final Iterable<Approval> forUserId =
            forUserId(txn, approval.userId());

        try {
            for (final Approval userApproval : forUserId) {
                if (Objects.equals(userApproval.clientId(), approval.clientId())) {
                    return userApproval;
                }
            }
        } finally {
            // The cursor behind forUserId is closed here even when the loop returns early with a
            // match.
            Closeables.close(forUserId);
        }

        return null;
    }

    public Iterable<Approval> forUserId(
        final Transaction txn,
        final String userId)
    {
        // From-key and to-key are both userId and inclusive, so the range holds exactly that
        // user's approvals; the returned cursor must be closed by the caller.
        return
            approvalsByUserId.entities(DataStores.unwrap(txn),
                                       userId, true, userId, true, null);
    }

    @Override
    protected void activate(
        final ServiceProperties props)
    {
        super.activate(props);

        // Read from the inherited entities after super.activate has run; "userId" is the indexed
        // property name.
        approvalsByUserId =
            entities.getSecondaryIndex(String.class, "userId");
    }

    @Override
    protected Class<Approval> entityType()
    {
        return Approval.class;
    }

    /**
     * By UserId.
     */
    private SecondaryIndex<String, TenantIdentifier, Approval>
        approvalsByUserId;

}
