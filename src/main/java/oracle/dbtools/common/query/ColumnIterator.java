/*
 * Walks a row's values in column order through AbstractIterator's advance hook; next(Class)
 * converts each value through PrimitiveTypes.valueOf.
 */
package oracle.dbtools.common.query;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Iterates over column values in a human-readable, but un-type-safe, manner.
 */
public class ColumnIterator extends AbstractIterator<Object> {
    public ColumnIterator(ResultRow row) {
        super(false);

        this.row = row;
        size = row.size();
    }

    public <T> T next(Class<T> type) {
        return PrimitiveTypes.valueOf(next(), type);
    }

    @Override
    protected Object advance() {
        if (index < size) {
            // The pre-increment makes the first call read column 1 and the last read column size,
            // matching the rows' 1-based indexing.
            return row.get(++index);
        } else {
            return eos();
        }
    }

    int index = 0;

    final ResultRow row;
    private final int size;
}
