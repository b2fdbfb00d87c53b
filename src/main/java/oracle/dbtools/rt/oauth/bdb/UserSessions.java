/*
 * Keeps UserSession entities and finds them by access token or by refresh token through two
 * secondary indexes that activate() opens. Neither lookup takes a principal.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.SecondaryIndex;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.EntityStorage;
import oracle.dbtools.rt.home.tenants.TenantEntityStorageProviderBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * The user sessions, found by their tokens (tokens belong to no tenant).
 */
@Service(provides = { UserSessions.class, EntityStorage.class })
public class UserSessions extends TenantEntityStorageProviderBase<UserSession>
{
    public UserSession byAccessToken(final Transaction txn, final String accessToken)
    {
        // Null when no session holds this access token, as happens once its session is deleted.
        return byAccessToken.get(DataStores.unwrap(txn), accessToken, null);
    }

    public UserSession byRefreshToken(final Transaction txn, final String refreshToken)
    {
        // Null when no session holds this refresh token; the lookup runs in the given transaction.
        return byRefreshToken.get(DataStores.unwrap(txn), refreshToken, null);
    }

    @Override
    protected void activate(final ServiceProperties props)
    {
        super.activate(props);
        byAccessToken = entities.getSecondaryIndex(String.class, "accessToken");
        // The index names must match UserSession's secondary key fields exactly.
        byRefreshToken = entities.getSecondaryIndex(String.class, "refreshToken");
    }

    @Override
    protected Class<UserSession> entityType()
    {
        return UserSession.class;
    }

    private SecondaryIndex<String, TenantIdentifier, UserSession> byAccessToken;
    private SecondaryIndex<String, TenantIdentifier, UserSession> byRefreshToken;
}
