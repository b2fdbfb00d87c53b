/*
 * Adapts a JDBC ResultSet to a ResultRowIterator, making one ResultSetRow per row and passing the
 * cache flag on to it.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;

/**
 * The rows of a ResultSet, each copied as it is reached. The ResultSet is closed at its end, or
 * when this is closed.
 */
public class ResultSetIterator extends AbstractIterator<ResultRow> implements ResultRowIterator {

    /**
     * The description appears only in toString.
     */
    public ResultSetIterator(String description, ResultSet rs, boolean cache) {
        this.description = description;
        this.rs = rs;
        this.cache = cache;
    }

    @Override
    protected ResultRow advance() {
        try {
            // Each row object is made from the ResultSet while the cursor sits on that row, before
            // it moves on.
            if (rs.next()) {
                return new ResultSetRow(rs, cache);
            }
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        }
        // At the end the ResultSet is closed and null is returned, which ends the iteration
        // because AbstractIterator's default constructor lets null end it.
        Closeables.close(rs);
        return null;
    }

    @Override
    public void close() throws IOException {
        Closeables.close(rs);
    }

    @Override
    public String toString() {
        return "ResultSetIterator [" + description + "]";
    }

    private final String description;
    private final ResultSet rs;
    private final boolean cache;
}
