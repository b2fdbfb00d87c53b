/*
 * Declares what FeedItemTransform reads from each item to build its row.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;

/**
 * An item of a collection: its id (null when it has no address of its own) and its values.
 */
public interface FeedItem {

    String id();

    ResultRow item();
}
