/*
 * Serves a collection of tenant entities keyed by TenantIdentifier. Subclasses name the reader
 * that parses a request body into an entity graph. create hands that reader, together with the
 * body, to the TenantEntityTreeStorage service, and returns the identifier the service assigns.
 * Identifiers are written out as strings relative to the caller through TenantIdentifiers.
 */
package oracle.dbtools.rt.resource.collection.tenants;

import java.io.InputStream;

import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.TreeReader;
import oracle.dbtools.rt.home.StoreMode;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityTreeStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.resource.collection.CollectionRequestHandler;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.web.ContentType;

/**
 * A collection of tenant entities: a POST stores the entity read from its body as a new one.
 */
public abstract class TenantEntityCollectionRequestHandler extends CollectionRequestHandler<TenantIdentifier> {

    protected TenantEntityCollectionRequestHandler(CollectionUriTemplates uriTemplates, ContentType... acceptable) {
        super(uriTemplates, acceptable);
    }

    protected abstract TreeReader<TenantEntity> entityGraphReader();

    @Override
    protected TenantIdentifier create(CompoundPrincipal principal, InputStream content) {
        // The storage service is looked up on every call rather than kept in a field.
        TenantEntityTreeStorage storage = ServiceLocator.acquire(TenantEntityTreeStorage.class);
        // StoreMode.CREATE, with no existing identifier, makes this a creation, and the identifier
        // the storage returns is the new member's id.
        return storage.store(principal, null, content, entityGraphReader(), StoreMode.CREATE);
    }

    @Override
    protected String string(CompoundPrincipal principal, TenantIdentifier id) {
        return TenantIdentifiers.string(principal, id);
    }
}
