package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection pool, named by its pool identifier, that gives connections.
 */
public interface JDBCPrincipal extends Principal, Serializable {

    /**
     * A connection, in a proxy session of the tenant's database user where the pool says so.
     */
    Connection connection(String tenantIdentifier) throws SQLException;

    /**
     * Clears what a request left in the connection's session, before it goes back to the pool.
     */
    void reset(Connection conn);
}
