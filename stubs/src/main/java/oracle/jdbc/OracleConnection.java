/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleConnection (not the maker's code): the
 * members that the project calls. Connections of the stand-in database (StandInDatabase)
 * implement it.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {

    int PROXYTYPE_USER_NAME = 0;

    int PROXY_SESSION = 1;

    boolean isProxySession();

    /**
     * Acts for the user named by the PROXY_USER_NAME property until close(PROXY_SESSION).
     */
    void openProxySession(int type, Properties properties) throws SQLException;

    /**
     * With PROXY_SESSION, ends the proxy session and keeps the connection.
     */
    void close(int option) throws SQLException;

    int getStatementCacheSize() throws SQLException;

    void setStatementCacheSize(int size) throws SQLException;
}
