/*
 * Serves one tenant entity of a collection. Subclasses give the storage and the row of values to
 * show. This class parses the path's id against the caller's tenant, loads the entity through
 * existing, and renders it as JSON in process. The authorization policy passed to the base class
 * grants read and write for any principal and any entity.
 */
package oracle.dbtools.rt.resource.collection.tenants;

import java.io.ByteArrayInputStream;
import java.security.Principal;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityStorage;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;
import oracle.dbtools.rt.home.tenants.TenantIdentifiers;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.resource.collection.CollectionUriTemplates;
import oracle.dbtools.rt.resource.collection.ItemRequestHandler;
import oracle.dbtools.rt.tenants.TenantPrincipal;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;

/**
 * An item of a collection of tenant entities, read from its storage. Who may reach the item is
 * decided by the scope of its path, so the item itself is open to the caller.
 */
public abstract class TenantEntityItemRequestHandler<T extends TenantEntity> extends ItemRequestHandler<TenantIdentifier, T> {

    protected TenantEntityItemRequestHandler(CollectionUriTemplates uriTemplates, ContentType... acceptable) {
        super(uriTemplates, new AuthorizationPolicy<T>() {
            @Override
            public Access authorize(Principal principal, T target) {
                return Access.READ_WRITE;
            }
        }, acceptable);
    }

    protected abstract TenantEntityStorage<T> storage();

    /**
     * The values of the entity that its item shows.
     */
    protected abstract ResultRow row(T entity);

    @Override
    protected T existing(CompoundPrincipal principal, TenantIdentifier id) {
        // Reads with a null transaction, passing the caller along so the storage can resolve the
        // tenant.
        return storage().entity(null, principal, id);
    }

    @Override
    protected TenantIdentifier id(CompoundPrincipal principal, String id) {
        // An id string the tenant cannot parse throws a RuntimeException, which becomes null here
        // instead of an error.
        try {
            return TenantPrincipal.tenant(principal).valueOf(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The item as a JSON object.
     */
    @Override
    protected Entity process(CompoundPrincipal principal, T existing) {
        ResultRow row = row(existing);
        // The id comes first, then the row's columns in order. For a scope, this gives id, name,
        // title, description, roles, modules.
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS).p("id", string(principal, existing.id()));
        // ResultRow columns are numbered from 1, so the loop runs from 1 up to size inclusive.
        for (int i = 1; i <= row.size(); i++) {
            json.p(row.name(i), row.get(i));
        }
        // The rendered JSON text is encoded with Text.getBytes and served with the JSON content
        // type.
        return Entities.entity(new ByteArrayInputStream(Text.getBytes(JSONBuilder.render(json.build()))), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
    }

    @Override
    protected String string(CompoundPrincipal principal, TenantIdentifier id) {
        return TenantIdentifiers.string(principal, id);
    }
}
