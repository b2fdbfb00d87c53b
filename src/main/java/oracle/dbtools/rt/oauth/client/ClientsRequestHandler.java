/*
 * Exposes the OAuth client collection under OAuthProfile.CLIENT_URI_TEMPLATES through
 * TenantEntityCollectionRequestHandler. Request bodies are read by a ClientReader built with the
 * injected Validator. Listings come from items(), which turns the clients found for the request
 * principal into feed items carrying an id plus name and clientId columns.
 */
package oracle.dbtools.rt.oauth.client;

import java.util.Iterator;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.ResourceTracker;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.oauth.OAuthProfile;
import oracle.dbtools.rt.resource.collection.FeedItem;
import oracle.dbtools.rt.resource.collection.tenants.TenantEntityCollectionRequestHandler;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.ResourceDispatcher;

@Service(provides = ResourceDispatcher.class)
public class ClientsRequestHandler extends TenantEntityCollectionRequestHandler {

    @Reference
    private Clients clients;

    @Reference
    private Validator validator;

    /**
     * Column names of each feed row; their order must match the order of the values in item().
     */
    private static final String CLIENT_ID = "clientId";
    private static final String NAME = "name";

    public ClientsRequestHandler() {
        super(OAuthProfile.CLIENT_URI_TEMPLATES, OAuthProfile.OAUTH_CLIENT_JSON);
    }

    @Override
    protected TreeReader<TenantEntity> entityGraphReader() {
        return new ClientReader(validator);
    }

    @Override
    protected Iterator<FeedItem> items(final RequestEntity request) {

        Iterable<Client> clientsForUser = clients.entities(null, request.principal());

        ResourceTracker.track(clientsForUser);

        Iterable<FeedItem> items = Iterables.transform(clientsForUser, new Transform<Client, FeedItem>() {

            @Override
            public FeedItem apply(final Client client) {
                return new FeedItem() {

                    @Override
                    public String id() {
                        // The id string is built from the requesting principal and the client's
                        // identifier.
                        return TenantIdentifiers.string(request.principal(), client.id());
                    }

                    @Override
                    public ResultRow item() {
                        // Values follow the column order: name first, then clientId.
                        return ResultRows.row(new String[] {
                            NAME,
                            CLIENT_ID}, new String[] {
                            client.name(),
                        client.clientId() });
                    }
                };
            }
        });
        // The query result is passed to Iterators.alsoClose together with the feed iterator, which
        // ties the result's release to the iterator handed back.
        return Iterators.alsoClose(items.iterator(), clientsForUser);
    }

}
