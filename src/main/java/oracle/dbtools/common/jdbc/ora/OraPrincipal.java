/*
 * Hands out Oracle connections from the pool named by the principal, optionally as a proxy session
 * for a given database user. useProxy chooses the pool. It is the principal itself if its name
 * already marks a proxy pool, or the principal plus PROXY_USER_SUFFIX when a proxy user is given
 * and the global gateway-proxy setting is on; otherwise no proxy pool is used. For a proxy pool, a
 * connection already in a proxy session must belong to the requested user, and one not yet in a
 * session gets a proxy session opened by user name. destroy and reset hand off to the pool
 * configuration and to the connection resets.
 */
package oracle.dbtools.common.jdbc.ora;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.jdbc.ConnectionConfigurationError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.JDBCException;
import oracle.dbtools.common.jdbc.JDBCPrincipal;
import oracle.dbtools.common.jdbc.reset.ConnectionReset;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.jdbc.OracleConnection;

public final class OraPrincipal implements JDBCPrincipal {
    public OraPrincipal(String principal, ConnectionReset resets) {
        this.principal = principal;
        this.resets = resets;
    }

    public Connection connection(String proxyUser) throws SQLException {
        String principal = this.principal;
        final String proxyPrincipal = useProxy(proxyUser);
        if (proxyPrincipal != null) {
            principal = proxyPrincipal;
        }
        final OracleConnection conn = DatabaseConfig.getConnection(principal);
        if (proxyPrincipal != null && conn != null) {
            if (conn.isProxySession()) {
                // A connection already in a proxy session for a different user is rejected rather
                // than handed out under the wrong identity.
                if (!proxyUser.equals(conn.getMetaData().getUserName())) {
                    // The pooled connection goes back to its pool.
                    Closeables.close(conn);
                    throw new IllegalStateException();
                }
            } else {
                final Properties p = new Properties();
                p.put("PROXY_USER_NAME", proxyUser);
                try {
                    // Opens the session for the requested user by name; on failure the connection
                    // is closed before the error leaves this method.
                    conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, p);
                } catch (SQLException e) {
                    Closeables.close(conn);
                    // Only the error code held in PROXY_NOT_AUTHORIZED is reported as a pool
                    // configuration problem; any other SQLException is wrapped and rethrown.
                    if (PROXY_NOT_AUTHORIZED == e.getErrorCode()) {
                        LOG.severe("The database user configured in the connection pool named: "
                                + principal
                                + " is not authorized to proxy to the database user: "
                                + proxyUser);
                        throw ConnectionPoolException.badConfiguration(principal, Iterables.iterable(new ConnectionConfigurationError(e)));
                    }
                    throw JDBCException.wrap(e);
                }
            }
        }
        return conn;
    }

    public void destroy() {
        DatabaseConfig.destroyPool(principal);
    }

    public String getName() {
        return principal;
    }

    public void reset(Connection conn) {
        resets.reset(conn);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("OraPrincipal [principal=");
        builder.append(principal);
        builder.append("]");
        return builder.toString();
    }

    private boolean proxyPlSqlGatewayConnections() {
        // The setting is read on every call and defaults to false, so a change takes effect on the
        // next connection.
        return PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration().get(
                DatabaseConstants.DB_PROXY_PLSQL_GATEWAY, "false"), Boolean.class);
    }

    private String useProxy(String proxyUser) {
        // Example: principal "sales" with proxy user "hr_user" and the setting on yields
        // "sales_rt". A principal already named "sales_rt", or containing "_rt|", is used as it
        // is, whatever the setting.
        if (this.principal.endsWith(PROXY_USER_SUFFIX)
                || this.principal.indexOf(PROXY_USER_IN_IDENTIFIER) != -1) {
            return this.principal;
        }
        if (proxyUser != null && proxyPlSqlGatewayConnections()) {
            final String proxyPrincipal = this.principal + PROXY_USER_SUFFIX;
            // A derived proxy pool must have its own configuration; without it the request fails
            // instead of falling back to the non-proxy pool.
            if (!ConfigurationsProvider.INSTANCE.exists(proxyPrincipal)) {
                LOG.severe("The configuration file: " + proxyPrincipal
                        + ".xml is missing, cannot proxy the request");
                throw ConnectionPoolException.doesNotExist(proxyPrincipal);
            }
            return proxyPrincipal;
        }
        return null;
    }

    private final String principal;
    private final ConnectionReset resets;
    private static final Log LOG = Log.get(OraPrincipal.class);
    private static final int PROXY_NOT_AUTHORIZED = 28150;
    private static final String PROXY_USER_SUFFIX = "_rt";
    private static final String PROXY_USER_IN_IDENTIFIER = "_rt|";
    private static final long serialVersionUID = -3030057605109122346L;
}
