package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.JSONOptions;
import oracle.dbtools.rt.json.query.JSONRepresentation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.AcceptFormatting;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;

/**
 * A general-purpose handler for exposing collections of resources.  The 'items'
 * contained within the collection are not required to be an entity model (i.e.,
 * {@code GenericEntity} instances).  This generalized implementation currently
 * only supports the creation and retrieval of such items.
 *
 * @param <PK> The item primary keys
 */
public abstract class CollectionRequestHandler<PK> extends RequestHandler {
    @Reference
    protected Validator validator;

    private final ContentType[] acceptable;
    private final CollectionUriTemplates uriTemplates;

    protected CollectionRequestHandler(CollectionUriTemplates uriTemplates, ContentType... acceptable) {
        super(metadata(uriTemplates));
        this.uriTemplates       = uriTemplates;
        this.acceptable         = acceptable;
    }

    /**
     * Creates an item.
     *
     * @param principal The principal
     * @param contentType The content type provided with the request
     * @param content A stream providing the raw entity content
     * @return The relative path of the newly created item, or {@code null} if no identifier was produced
     */
    protected String create(CompoundPrincipal principal, ContentType contentType, InputStream content) throws IOException {
        // The content type is checked before the subclass create runs, so the item is created only
        // after this check.
        Requests.acceptable(contentType, acceptable);
        PK id = create(principal, content);
        String location = null;
        // A null id yields a null location, which created() still places in the forward header.
        if (id != null) {
            location = location(principal, uriTemplates, id);
        }
        return location;
    }

    /**
     * Creates an item.
     *
     * @param principal The principal
     * @param content The content from which the item should be created
     * @return The identifier of the newly created item
     */
    protected abstract PK create(CompoundPrincipal principal, InputStream content);

    /**
     * {@inheritDoc}  This implementation returns a collection representation,
     * as obtained from {@link #items}.
     */
    @Override
    protected Entity get(RequestEntity request) throws IOException {
        AcceptFormatting contentFormatting = AcceptFormatting.contentFormatting(request);
        JSONOptions.configure(contentFormatting.parameters());
        JSONRepresentation rep = new JSONRepresentation(false);
        Iterator<FeedItem> items = items(request);
        // -1 marks the collection as complete and unpaged, the same convention QueryGeneratorBase
        // uses for unpaginated results.
        return rep.toRepresentation(request, -1L, Iterators.transform(items, FeedItemTransform.INSTANCE));
    }

    /**
     * Obtains the collection of items in the collection rooted at the resource
     * corresponding to the provided {@code request}.
     *
     * @param request The collection request
     * @return The items contained within the specified collection
     */
    protected abstract Iterator<FeedItem> items(RequestEntity request);

    /**
     * {@inheritDoc}  This implementation just dispatches to
     * {@link #create(CompoundPrincipal, ContentType, InputStream)}.
     */
    @Override
    protected Entity post(RequestEntity request) throws IOException {
        String location = create(request.principal(), request.contentType(), request.body());
        return created(location);
    }

    // Helpers //

    protected String string(CompoundPrincipal principal, PK id) {
        // Default text form of an id. Subclasses may override it to encode ids per principal. It
        // is only reached with a non-null id from create.
        return id.toString();
    }

    private Entity created(String location) {
        // The response has no body. The 201 status and the new item's relative path travel in
        // these headers instead.
        return Entities.entity(null, Entities.headers(
            "X-APEX-FORWARD",      location,
            "X-APEX-STATUS-CODE",  Integer.toString(HttpStatusCode.CREATED.statusCode())));
    }

    private String location(CompoundPrincipal principal, CollectionUriTemplates uriTemplates, PK id) {
        return uriTemplates.relativeItem().encode(
            "id",      string(principal, id));
    }

    private static RequestHandlerMetaData metadata(CollectionUriTemplates uriTemplates) {
        // The collection URI accepts only GET and POST. Per-item GET, PUT and DELETE are routed to
        // ItemRequestHandler.
        return RequestHandlerMetaData.builder(uriTemplates.collection(), HttpMethod.GET, HttpMethod.POST)
            .securityConfig(SecurityConfigs.SECURE_REST_SERVICE)
            .build();
    }
}
