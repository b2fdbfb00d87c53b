/*
 * The connection pool of the UCP stand-in (not the maker's code): connections to the stand-in
 * database (oracle.jdbc.StandInDatabase), at most the maximum pool size at a time; closing one
 * gives it back for the next borrower.
 */
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.StandInDatabase;
import oracle.ucp.UniversalConnectionPoolAdapter;

public final class StandInPoolDataSource implements PoolDataSource, UniversalConnectionPoolAdapter, StandInDatabase.Release {

    @Override
    public synchronized Connection getConnection() throws SQLException {
        long deadline = System.currentTimeMillis() + WAIT;
        while (active >= maxPoolSize) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new SQLException("No connection of the pool " + name + " is free");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new SQLException(e);
            }
        }
        OracleConnection conn = idle.poll();
        if (conn == null || !((ValidConnection) conn).isValid()) {
            conn = StandInDatabase.connect(url, user, password, this);
        }
        active++;
        return conn;
    }

    @Override
    public synchronized boolean release(OracleConnection connection) {
        if (closing.remove(connection)) {
            return false;
        }
        active--;
        notifyAll();
        if (destroyed) {
            return false;
        }
        idle.add(connection);
        return true;
    }

    /**
     * Closes the idle connections; with destroy, those still borrowed are closed when given
     * back.
     */
    public synchronized void purge(boolean destroy) throws SQLException {
        destroyed = destroy;
        closing.addAll(idle);
        idle.clear();
        for (OracleConnection conn : new ArrayList<OracleConnection>(closing)) {
            conn.close();
        }
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        // Per-user borrowing fails in this stub, unlike UCP, which hands out a connection for that
        // user.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setConnectionFactoryClassName(String name) {
    }

    @Override
    public void setConnectionPoolName(String name) {
        this.name = name;
    }

    @Override
    public String getConnectionPoolName() {
        return name;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public void setMaxPoolSize(int size) {
        this.maxPoolSize = size;
    }

    @Override
    public void setConnectionProperties(Properties properties) {
    }

    @Override
    public void setValidateConnectionOnBorrow(boolean validate) {
    }

    @Override
    public void setMaxConnectionReuseCount(int count) {
    }

    @Override
    public void setMinPoolSize(int size) {
    }

    @Override
    public void setInitialPoolSize(int size) {
    }

    @Override
    public void setInactiveConnectionTimeout(int seconds) {
    }

    @Override
    public void setAbandonedConnectionTimeout(int seconds) {
    }

    @Override
    public void setMaxStatements(int count) {
    }

    @Override
    public void setFastConnectionFailoverEnabled(boolean enabled) {
    }

    @Override
    public void setONSConfiguration(String configuration) {
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(int seconds) {
    }

    @Override
    public int getLoginTimeout() {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        throw new SQLException(type.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }

    StandInPoolDataSource() {
    }

    private String name;
    private String user;
    private String password;
    private String url;
    private int maxPoolSize = 10;
    private int active;
    private boolean destroyed;
    private final LinkedList<OracleConnection> idle = new LinkedList<OracleConnection>();
    private final List<OracleConnection> closing = new ArrayList<OracleConnection>();

    private static final long WAIT = 3000;
}
