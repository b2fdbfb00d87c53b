/*
 * Serves one item of a collection over GET, PUT and DELETE, finding the item from the request path
 * and checking each method against an authorization policy. Each method first decodes the "id"
 * parameter from the item template, turns it into a key through the subclass id hook and loads the
 * item through the existing hook, answering not found when that yields null. The policy's access
 * result then chooses between the subclass hook (process, put or delete) and a not-authorized
 * error. Subclasses supply key conversion, lookup and the GET response; the PUT and DELETE hooks
 * refuse the method unless overridden, and POST is final and passes to the base handler.
 */
package oracle.dbtools.rt.resource.collection;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.rt.authentication.SecurityConfigs;
import oracle.dbtools.rt.authorization.AuthorizationPolicy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.home.GenericEntity;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.RequestHandlerMetaData;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * PK is the key type produced from the path text, and T is the entity whose id() gives back a PK,
 * which PUT uses to build its forward location.
 */
public abstract class ItemRequestHandler<PK, T extends GenericEntity<PK>> extends RequestHandler {
    private final ContentType[]                   acceptable;
    private final AuthorizationPolicy<T>          authorizationPolicy;
    /**
     * Encodes the relative location returned after a successful PUT, while template below decodes
     * incoming request paths.
     */
    private final URITemplate                     relativeTemplate;
    private final URITemplate                     template;

    protected ItemRequestHandler(CollectionUriTemplates uriTemplates, AuthorizationPolicy<T> authorizationPolicy, ContentType... acceptable) {
        // The metadata is built by a static helper because the superclass call must come before
        // the fields are set.
        super(metadata(uriTemplates));
        this.template           = uriTemplates.item();
        this.authorizationPolicy= authorizationPolicy;
        this.relativeTemplate   = uriTemplates.relativeItem();
        this.acceptable         = acceptable;
    }

    @Override
    public String toString() {
        return "ItemRequestHandler [template=" + template + ", authorizationPolicy=" + authorizationPolicy
            + ", acceptable=" + Arrays.toString(acceptable) + "]";
    }

    /**
     * By default this refuses DELETE; a subclass enables deletion by overriding it, and it is
     * reached only after write access is granted.
     */
    protected void delete(CompoundPrincipal principal, T existing) {
        throw methodNotAllowed(HttpMethod.DELETE);
    }

    /**
     * Returning null turns every method on that id into a not-found error before any authorization
     * check.
     */
    protected abstract T existing(CompoundPrincipal principal, PK id);

    /**
     * Receives the raw text bound to "id" in the path, or null when the decoded map has no such
     * entry.
     */
    protected abstract PK id(CompoundPrincipal principal, String id);

    /**
     * Builds the GET response; it is called only once read access has been granted.
     */
    protected abstract Entity process(CompoundPrincipal principal, T existing);

    protected void put(CompoundPrincipal principal, T existing, ContentType contentType, InputStream body) {
        throw methodNotAllowed(HttpMethod.PUT);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This handler currently limits deletions to those instances having
     * write access as per the handler's authorization policy.</p>
     */
    @Override
    protected final Entity delete(RequestEntity request) throws IOException {
        CompoundPrincipal principal = request.principal();
        T existing = existing(request);
        AuthorizationPolicy.Access access = authorize(principal, existing);
        // Lookup runs before authorization, so a missing item gives not found even for a caller
        // who would be refused.
        if (AuthorizationPolicy.Access.writeAccess(access)) {
            delete(principal, existing);
            return HttpResources.NO_CONTENT;
        }
        throw WebException.notAuthorized();
    }

    @Override
    protected final Entity get(RequestEntity request) throws IOException {
        CompoundPrincipal principal = request.principal();
        T existing = existing(request);
        AuthorizationPolicy.Access access = authorize(principal, existing);
        boolean readAccess = AuthorizationPolicy.Access.readAccess(access);
        if (readAccess) {
            return process(principal, existing);
        } else {
            throw WebException.notAuthorized();
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is disallowed (final); item creation is handled by a
     * {@link CollectionRequestHandler}.</p>
     */
    @Override
    @Deprecated
    protected final Entity post(RequestEntity request) throws IOException {
        return super.post(request);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This handler currently limits updates to those instances having write
     * access as dictated by the handler's authorization policy.</p>
     */
    @Override
    protected final Entity put(RequestEntity request) throws IOException {
        CompoundPrincipal principal = request.principal();
        T existing = existing(request);
        AuthorizationPolicy.Access access = authorize(principal, existing);
        if (AuthorizationPolicy.Access.writeAccess(access)) {
            // The content type is checked only after authorization, so a refused caller gets
            // not-authorized whatever the content type.
            Requests.acceptable(request.contentType(), acceptable);
            put(principal, existing, request.contentType(), request.body());
            // The location uses the id of the entity loaded before the update, rendered by
            // string(..); with the default, an id of 42 fills the template's "id" with "42".
            String location = relativeTemplate.encode("id", string(principal, existing.id()));
            return Entities.entity(null, Entities.headers(
                "X-APEX-FORWARD", location));
        } else {
            throw WebException.notAuthorized();
        }
    }

    /**
     * Override this to change how a key appears in the location, for example when toString does
     * not match the path form.
     */
    protected String string(CompoundPrincipal principal, PK id) {
        return id.toString();
    }

    // Helpers //

    private AuthorizationPolicy.Access authorize(Principal principal, T existing) {
        return authorizationPolicy.authorize(principal, existing);
    }

    private T existing(RequestEntity request) {
        CompoundPrincipal principal = request.principal();
        PK id = id(request);
        T existing = existing(principal, id);
        if (existing == null) {
            throw WebException.notFound();
        } else {
            return existing;
        }
    }

    private PK id(RequestEntity request) {
        Map<String,String> params = template.decode(request.path());
        String text = params.get("id");
        return id(request.principal(), text);
    }

    /**
     * Registers the item template for GET, PUT and DELETE only, under the secure REST service
     * configuration.
     */
    private static RequestHandlerMetaData metadata(CollectionUriTemplates uriTemplates) {
        return RequestHandlerMetaData.builder(uriTemplates.item(), HttpMethod.GET, HttpMethod.PUT, HttpMethod.DELETE)
            .securityConfig(SecurityConfigs.SECURE_REST_SERVICE)
            .build();
    }
}
