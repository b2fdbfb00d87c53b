/*
 * A stateless singleton, usable wherever a Transform from FeedItem to ResultRow is needed.
 */
package oracle.dbtools.rt.resource.collection;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.Transform;

/**
 * An item's values, followed by its id when it has one.
 */
enum FeedItemTransform implements Transform<FeedItem, ResultRow> {
    INSTANCE;

    @Override
    public ResultRow apply(FeedItem item) {
        String id = item.id();
        // The id column goes last, after the item's own columns, and a null id returns the item's
        // row unchanged.
        return id == null ? item.item() : ResultRows.join(item.item(), ResultRows.row(new String[] { "id" }, new Object[] { id }));
    }
}
