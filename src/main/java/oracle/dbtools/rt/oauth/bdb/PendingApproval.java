/*
 * A persisted link from the state a client sent to the approval that waits for the user's answer.
 * clientState is a one-to-one secondary key, so storing a second pending approval with the same
 * state fails.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * An approval waiting for the user's answer, found by the state the client sent (unique).
 */
@Entity(version = 1)
public class PendingApproval extends TenantEntityBase implements TenantEntity
{
    public TenantIdentifier approvalId()
    {
        return approvalId;
    }

    public void approvalId(final TenantIdentifier approvalId)
    {
        this.approvalId = approvalId;
    }

    public String clientState()
    {
        return clientState;
    }

    public void clientState(final String clientState)
    {
        this.clientState = clientState;
    }

    private TenantIdentifier approvalId;
    @SecondaryKey(relate = Relationship.ONE_TO_ONE)
    private String clientState;
}
