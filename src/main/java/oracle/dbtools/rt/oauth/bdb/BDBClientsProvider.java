/*
 * Keeps OAuth client records in tenant entity storage, with secondary indexes on name, client id
 * and creator opened at activation. Lookups read those indexes inside the unwrapped store
 * transaction and return null or an empty result when nothing matches. exists treats a client with
 * an already used name as a duplicate, and verify checks a client id and secret against the stored
 * record for the client authenticator.
 */
package oracle.dbtools.rt.oauth.bdb;

import com.sleepycat.persist.SecondaryIndex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import oracle.dbtools.common.service.ServiceProperties;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.home.DataStores;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntityStorageProviderBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.oauth.client.Client;
import oracle.dbtools.rt.oauth.client.ClientsProvider;

/**
 * Default Client implementation.
 */
@Service(
    provides = { BDBClientsProvider.class, ClientsProvider.class }
    )
@SuppressWarnings("nls")
public class BDBClientsProvider
    extends TenantEntityStorageProviderBase<Client>
    implements ClientsProvider
{

    @Override
    public Client byClientId(
        final Transaction txn,
        final CompoundPrincipal caller,
        final String clientId)
    {
        // Looks up by the public client id, not the internal key; returns null when unknown, and
        // the caller is not consulted.
        return clientByClientId.get(DataStores.unwrap(txn), clientId, null);
    }

    // Lists clients whose creator is the caller's name; a caller without a name gets an empty
    // result. Otherwise the cursor from the index must be closed by the caller.
    public Iterable<Client> byCreatedBy(
        final Transaction txn,
        final CompoundPrincipal caller)
    {
        final String user = caller.getName();

        if (user == null) {
            return Iterables.empty();
        } else {
            return
                clientByCreatedBy.subIndex(user).entities(DataStores.unwrap(txn), null);
        }
    }

    @Override
    public Client exists(
        final Transaction txn,
        final CompoundPrincipal caller,
        final Client client)
    {
        // Duplicate check by name only, so two clients with different ids but the same name
        // collide on create.
        return clientByName.get(DataStores.unwrap(txn), client.name(), null);
    }

    @Override
    public Client store(
        final StoreMode mode,
        final Transaction txn,
        final CompoundPrincipal caller,
        final Client client)
    {
        // Delegates unchanged to the base storage provider.
        return super.store(mode, txn, caller, client);
    }

    // An unknown client id returns false just as a wrong secret does, so the result does not tell
    // the two apart.
    @Override
    public boolean verify(
        final Transaction txn,
        final CompoundPrincipal caller,
        final String clientId,
        final char[] clientCredentials)
    {
        final Client client =
            clientByClientId.get(DataStores.unwrap(txn), clientId, null);

        // Both the supplied characters and the stored secret are encoded as UTF-8 before the byte
        // comparison.
        if (client != null) {
            // Verification passes only if the supplied characters exactly equal the stored secret;
            // the comparison takes as long wherever the first difference lies.
            return
                MessageDigest.isEqual(new String(clientCredentials).getBytes(StandardCharsets.UTF_8),
                                      client.clientSecret().getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
    }

    @Override
    protected void activate(
        final ServiceProperties props)
    {
        super.activate(props);

        // Each index is taken after super.activate, keyed by the named entity property; lookups
        // fail if called before activation.
        clientByName =
            entities.getSecondaryIndex(String.class, "name");
        clientByClientId =
            entities.getSecondaryIndex(String.class, "clientId");
        clientByCreatedBy =
            entities.getSecondaryIndex(String.class, "createdBy");
    }

    @Override
    protected Class<Client> entityType()
    {
        return Client.class;
    }

    /**
     * By Client Id.
     */
    private SecondaryIndex<String, TenantIdentifier, Client>
        clientByClientId;

    /**
     * Access Control Index: by Created By.
     */
    private SecondaryIndex<String, TenantIdentifier, Client>
        clientByCreatedBy;

    /**
     * By Name.
     */
    private SecondaryIndex<String, TenantIdentifier, Client>
        clientByName;

}
