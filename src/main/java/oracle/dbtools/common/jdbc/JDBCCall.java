package oracle.dbtools.common.jdbc;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Map;

/**
 * A prepared call or insert.
 */
public interface JDBCCall extends Closeable {

    /**
     * Values of the statement's parameters, by name.
     */
    void bind(Map<String, ?> values) throws SQLException;

    /**
     * The values of the OUT parameters, or the generated keys of an insert, by name.
     */
    Map<String, Object> execute() throws SQLException;
}
