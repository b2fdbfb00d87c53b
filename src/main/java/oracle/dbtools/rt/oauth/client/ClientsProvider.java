/*
 * Declares a client store that, besides generic tenant storage, can find a client by its clientId
 * and check a presented secret. Clients consults every implementation of it.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.home.ExistingEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;

/**
 * A store of OAuth clients.
 */
public interface ClientsProvider extends TenantEntityStorage<Client>, ExistingEntity<Client> {

    Client byClientId(Transaction txn, CompoundPrincipal caller, String clientId);

    /**
     * Whether the secret is that of the client.
     */
    boolean verify(Transaction txn, CompoundPrincipal caller, String clientId, char[] secret);
}
