/*
 * Builds the templates of a collection from its path. The collection template is the path as
 * given, and the item template is the path with {id} appended. One relative item template is
 * shared by all instances.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.rt.uri.URITemplate;

/**
 * The paths of a collection and of its items: "oauth2/clients/" and "oauth2/clients/{id}", and
 * an item's path relative to the collection, "{id}".
 */
public final class CollectionUriTemplates {

    public CollectionUriTemplates(String collection) {
        this.collection = new URITemplate(collection);
        // "{id}" is appended with no separator, so a collection path without its trailing slash
        // would run the id into its last segment.
        this.item = new URITemplate(collection + "{id}");
    }

    public URITemplate collection() {
        return collection;
    }

    public URITemplate item() {
        return item;
    }

    public URITemplate relativeItem() {
        return RELATIVE_ITEM;
    }

    /**
     * Whether the path is the collection or one of its items.
     */
    public boolean matches(String path) {
        return collection.matches(path) || item.matches(path);
    }

    private final URITemplate collection;
    private final URITemplate item;
    private static final URITemplate RELATIVE_ITEM = new URITemplate("{id}");
}
