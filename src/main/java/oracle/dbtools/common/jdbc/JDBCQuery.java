/*
 * A prepared query: values are bound by parameter name, then execute returns the rows as a
 * ResultRowIterator.
 */
package oracle.dbtools.common.jdbc;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.query.ResultRowIterator;

/**
 * A prepared query.
 */
public interface JDBCQuery extends Closeable {

    void bind(Map<String, ?> values) throws SQLException;

    ResultRowIterator execute() throws SQLException;
}
