/*
 * Implements the QueryProvider service on top of the injected JDBCCallProvider. Each query
 * prepares the statement, binds the parameters and executes it. When QueryPagination says the
 * statement is paginated, the rows are wrapped so they report their page. The principal variant
 * opens its own transaction and ties it to the returned rows, so closing the rows also closes the
 * transaction. SQL failures are checked for database resource limits and rethrown unchecked.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.security.Principal;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.query.Paginated;
import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.query.QueryProvider;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Runs queries through the JDBCCallProvider. The rows of a paginated query come with their page,
 * taken from the page_offset and page_size (or row_offset and row_count) values.
 */
@Service(provides = QueryProvider.class)
public class JDBCQueryProvider implements QueryProvider {

    /**
     * In a transaction of its own, closed with the rows.
     */
    @Override
    public Iterator<ResultRow> query(Principal principal, Statement stmt, Map<String, ?> params) {
        try {
            final JDBCTransaction txn = jdbc.transaction(principal);
            // Rows are read without caching; the cast holds because the other query method returns
            // what page builds.
            final ResultRowIterator rows = (ResultRowIterator) query(txn, stmt, params, false);
            // The wrapper only delegates, except that close closes the rows and then the
            // transaction that produced them.
            return page(stmt, params, new ResultRowIterator() {
                @Override
                public boolean hasNext() {
                    return rows.hasNext();
                }

                @Override
                public ResultRow next() {
                    return rows.next();
                }

                @Override
                public void remove() {
                    rows.remove();
                }

                @Override
                public void close() throws IOException {
                    Closeables.close(rows, txn);
                }
            });
        } catch (SQLException e) {
            JDBCException.checkForDbLimitExceeded(e);
            throw JDBCException.wrap(e);
        }
    }

    @Override
    public Iterator<ResultRow> query(Transaction txn, Statement stmt, Map<String, ?> params, boolean next) {
        // Declared outside the try so that a failed bind or execute can close the prepared query;
        // the boolean is passed on as the cache flag.
        JDBCQuery query = null;
        try {
            query = jdbc.query(txn, stmt, next);
            query.bind(params);
            return page(stmt, params, query.execute());
        } catch (SQLException e) {
            // Closed before the limit check, because that check itself throws when the code is a
            // resource limit.
            Closeables.close(query);
            JDBCException.checkForDbLimitExceeded(e);
            throw JDBCException.wrap(e);
        }
    }

    private static ResultRowIterator page(Statement stmt, final Map<String, ?> params, ResultRowIterator rows) {
        if (!QueryPagination.isPaginated(stmt)) {
            return rows;
        }
        return QueryPagination.paginated(new Paginated() {
            @Override
            public long pageOffset() {
                return number(QueryPagination.PAGE_OFFSET, QueryPagination.ROW_OFFSET);
            }

            @Override
            public long pageSize() {
                return number(QueryPagination.PAGE_SIZE, QueryPagination.ROW_COUNT);
            }

            // The first key wins whenever it is present, even with a null value. Params holding
            // only row_offset 20 give a page offset of 20, and a missing or null value gives 0.
            private long number(String name, String otherwise) {
                Object value = params.containsKey(name) ? params.get(name) : params.get(otherwise);
                return value == null ? 0 : PrimitiveTypes.valueOf(value, Long.class);
            }
        }, rows);
    }

    @Reference
    private JDBCCallProvider jdbc;
}
