/*
 * Combines every ClientsProvider that the ServiceLocator finds, so callers need not know which
 * store holds a client. entities copies the clients of all providers into one new list, in
 * provider order. verify asks each provider in turn.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.CompoundPrincipal;

/**
 * The OAuth clients of all the client stores.
 */
@Service
public class Clients {

    public Iterable<Client> entities(Transaction txn, CompoundPrincipal principal) {
        List<Client> clients = new ArrayList<Client>();
        for (ClientsProvider provider : ServiceLocator.acquireAll(ClientsProvider.class)) {
            for (Client client : provider.entities(txn, principal)) {
                clients.add(client);
            }
        }
        return clients;
    }

    /**
     * Whether one of the stores knows the client with this secret.
     */
    public boolean verify(Transaction txn, CompoundPrincipal principal, String clientId, char[] secret) {
        for (ClientsProvider provider : ServiceLocator.acquireAll(ClientsProvider.class)) {
            // Stops at the first provider that accepts the secret. The result is false only when
            // every provider rejects it, which includes the case of there being no providers.
            if (provider.verify(txn, principal, clientId, secret)) {
                return true;
            }
        }
        return false;
    }
}
