/*
 * A persisted session holding one access and refresh token pair issued under an approval. Both
 * tokens are one-to-one secondary keys, so each token finds at most one session. userSession() is
 * the only code here that sets the fields, and it takes the expiry from the current clock.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.AccessTokens;

/**
 * The tokens handed out under an approval, and when the access token expires.
 */
@Entity(version = 1)
public class UserSession extends TenantEntityBase implements TenantEntity
{
    public static UserSession userSession(final TenantIdentifier approvalId, final AccessTokens tokens)
    {
        final UserSession session = new UserSession();
        session.approvalId = approvalId;
        session.accessToken = tokens.accessToken();
        session.refreshToken = tokens.refreshToken();
        // Absolute time in ms, issue time plus duration: a clock of 1000 and a duration of 3600000
        // give 3601000.
        session.accessExpiry = System.currentTimeMillis() + tokens.accessDuration();
        return session;
    }

    public TenantIdentifier approvalId()
    {
        return approvalId;
    }

    /**
     * In milliseconds since the epoch.
     */
    public long accessExpiry()
    {
        return accessExpiry;
    }

    private TenantIdentifier approvalId;
    @SecondaryKey(relate = Relationship.ONE_TO_ONE)
    private String accessToken;
    @SecondaryKey(relate = Relationship.ONE_TO_ONE)
    private String refreshToken;
    private long accessExpiry;
}
