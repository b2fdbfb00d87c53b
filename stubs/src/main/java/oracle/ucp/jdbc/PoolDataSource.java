/*
 * Stand-in for UCP's oracle.ucp.jdbc.PoolDataSource (not the maker's code): the settings of a
 * connection pool that the project sets, and its connections.
 */
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {

    void setConnectionFactoryClassName(String name) throws SQLException;

    void setConnectionPoolName(String name) throws SQLException;

    String getConnectionPoolName();

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setURL(String url) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

    void setMaxConnectionReuseCount(int count) throws SQLException;

    void setMinPoolSize(int size) throws SQLException;

    void setMaxPoolSize(int size) throws SQLException;

    void setInitialPoolSize(int size) throws SQLException;

    void setInactiveConnectionTimeout(int seconds) throws SQLException;

    void setAbandonedConnectionTimeout(int seconds) throws SQLException;

    void setMaxStatements(int count) throws SQLException;

    void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

    void setONSConfiguration(String configuration) throws SQLException;
}
