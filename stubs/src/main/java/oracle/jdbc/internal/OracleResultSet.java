/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.internal.OracleResultSet (not the maker's
 * code): a result set that can close its statement when it is closed.
 */
package oracle.jdbc.internal;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleResultSet extends ResultSet {

    void closeStatementOnClose() throws SQLException;
}
