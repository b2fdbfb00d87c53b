/*
 * Stand-in for UCP's oracle.ucp.jdbc.ValidConnection (not the maker's code): a pooled connection
 * that tells whether it can still be used.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * Lacks UCP's setInvalid method.
 */
public interface ValidConnection {

    boolean isValid() throws SQLException;
}
