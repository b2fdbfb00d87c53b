/*
 * Holds the names of the paging bind parameters and of the implicit row-number column, plus
 * helpers for paged queries. The class is abstract with a private constructor, so only its static
 * members are used. isPaginated passes the four paging names to the statement's usesParameters
 * check. paginated wraps a row iterator so that iteration, removal and closing go to the rows,
 * while pageOffset and pageSize come from the Paginated settings.
 */
package oracle.dbtools.common.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Closeables;

/**
 * A class describing parameters required by a paginated query plus utilities for interacting with
 * paged query results.
 * 
 */
public abstract class QueryPagination {
    private QueryPagination() {}

    public static boolean isPaginated(Statement stmt) {
        return stmt.usesParameters(PAGING_PARAMETERS);
    }

    public static Results paginated(Paginated pagination, Iterator<ResultRow> rows) {
        return new PaginatedResultRows(pagination, rows);
    }

    /**
     * Kept lower-case because ResultSetRow lower-cases column names before comparing them with
     * this value and drops the matching column.
     */
    public static final String IMPLICIT_ROW_NUMBER_COLUMN = "rn___";
    public static final String PAGE_OFFSET = "page_offset";
    public static final String PAGE_SIZE = "page_size";
    public static final String ROW_COUNT = "row_count";
    public static final String ROW_OFFSET = "row_offset";

    private static final String[] PAGING_PARAMETERS;

    static {
        PAGING_PARAMETERS = new String[] { QueryPagination.ROW_OFFSET, QueryPagination.PAGE_OFFSET,
                QueryPagination.ROW_COUNT, QueryPagination.PAGE_SIZE };
    }

    private static final class PaginatedResultRows implements Results {
        private PaginatedResultRows(Paginated pagination, Iterator<ResultRow> rows) {
            this.pagination = pagination;
            this.rows = rows;
        }

        @Override
        public void close() throws IOException {
            // Closing reaches the wrapped iterator through Closeables.close, since the field is
            // typed only as Iterator.
            Closeables.close(rows);
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public ResultRow next() {
            return rows.next();
        }

        @Override
        public long pageOffset() {
            // Page metadata is read from the Paginated object on each call, not copied at
            // construction.
            return pagination.pageOffset();
        }

        @Override
        public long pageSize() {
            return pagination.pageSize();
        }

        @Override
        public void remove() {
            rows.remove();
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("PaginatedResultRows [pagination=");
            builder.append(pagination);
            builder.append(", rows=");
            builder.append(rows);
            builder.append("]");
            return builder.toString();
        }

        private final Paginated pagination;
        private final Iterator<ResultRow> rows;
    }
}
