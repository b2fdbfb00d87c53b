/*
 * Serves a single OAuth client at the client URI templates. It reads the client from the
 * BDBClientsProvider that the service framework injects. The inherited item handler does the
 * lookup and the JSON rendering, so this class supplies only the storage and the row of named
 * values.
 */
package oracle.dbtools.rt.oauth.client;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.oauth.bdb.BDBClientsProvider;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityItemRequestHandler;
import oracle.dbtools.rt.web.ResourceDispatcher;

/**
 * An OAuth client of the clients collection.
 */
@Service(provides = ResourceDispatcher.class)
public class ClientRequestHandler extends TenantEntityItemRequestHandler<Client> {

    public ClientRequestHandler() {
        super(OAuthProfile.CLIENT_URI_TEMPLATES, OAuthProfile.OAUTH_CLIENT_JSON);
    }

    @Override
    protected TenantEntityStorage<Client> storage() {
        return clients;
    }

    @Override
    protected ResultRow row(Client client) {
        // responseType is written as its lower-cased enum name, or null when unset, and the scope
        // names are joined with commas, so scopes a and b show as "a,b". The secret is among the
        // values shown.
        return ResultRows.row(new String[] { "name", "description", "clientId", "clientSecret", "redirectUri", "responseType", "supportEmail", "scopes" },
            new Object[] { client.name(), client.description(), client.clientId(), client.clientSecret(), client.redirectUri(),
                client.responseType() == null ? null : client.responseType().name().toLowerCase(), client.supportEmail(), Iterables.join(client.scopes(), ",") });
    }

    @Reference
    private BDBClientsProvider clients;
}
