/*
 * A single-method hook, given the connection to clean, with no return value.
 */
package oracle.dbtools.common.jdbc.reset;

import java.sql.Connection;

/**
 * Clears the session state of a connection before it goes back to its pool.
 */
public interface ConnectionReset {

    void reset(Connection conn);
}
