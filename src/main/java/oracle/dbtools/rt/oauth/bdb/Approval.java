/*
 * A persisted approval by one user of one client: the user, the client's key, the status and the
 * scope identifiers granted. userId is a many-to-one secondary key, so the store can index all of
 * one user's approvals.
 */
package oracle.dbtools.rt.oauth.bdb;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.ApprovalRequest;

/**
 * A user's approval of a client's access to scopes.
 */
@Entity(version = 1)
public class Approval extends TenantEntityBase implements TenantEntity
{
    public String userId()
    {
        return userId;
    }

    public void userId(final String userId)
    {
        this.userId = userId;
    }

    /**
     * The key of the client, not its public client_id.
     */
    public TenantIdentifier clientId()
    {
        return clientId;
    }

    public void clientId(final TenantIdentifier clientId)
    {
        this.clientId = clientId;
    }

    public ApprovalRequest.Status status()
    {
        return status;
    }

    public void status(final ApprovalRequest.Status status)
    {
        this.status = status;
    }

    public Iterable<TenantIdentifier> scopes()
    {
        return scopes;
    }

    /**
     * Appends without checking for duplicates, so a scope added twice is stored twice.
     */
    public void scope(final TenantIdentifier scope)
    {
        scopes.add(scope);
    }

    @SecondaryKey(relate = Relationship.MANY_TO_ONE)
    private String userId;
    private TenantIdentifier clientId;
    private ApprovalRequest.Status status;
    /**
     * Starts empty rather than null, so scope() can append at once.
     */
    private List<TenantIdentifier> scopes = new ArrayList<TenantIdentifier>();
}
