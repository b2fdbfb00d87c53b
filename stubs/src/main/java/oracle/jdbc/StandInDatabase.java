/*
 * The stand-in database server behind the Oracle JDBC and UCP stand-ins (not the maker's code).
 * Each service name or SID of a connect URL is one H2 database in Oracle mode, in memory, to which
 * SQL is handed on. The first user to connect to a database owns it; the first connection runs
 * the SQL script named by the system property stub.db.init, when it is set. Connections are
 * OracleConnections that record proxy sessions.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ucp.jdbc.ValidConnection;

public final class StandInDatabase {

    /**
     * Called when a connection is closed; answers whether it was taken back (by a pool).
     */
    public interface Release {
        boolean release(OracleConnection connection);
    }

    /**
     * A new connection to the database that the URL names, as the user.
     */
    public static OracleConnection connect(String url, String user, String password, Release release) throws SQLException {
        String database = database(url);
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH", user, password);
        synchronized (INITIALISED) {
            String script = System.getProperty("stub.db.init");
            if (INITIALISED.add(database) && script != null) {
                java.sql.Statement stmt = h2.createStatement();
                try {
                    stmt.execute("RUNSCRIPT FROM '" + script.replace("'", "''") + "'");
                } finally {
                    stmt.close();
                }
            }
        }
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class, ValidConnection.class }, new Session(h2, release));
    }

    /**
     * The service name or SID of jdbc:oracle:thin:@//host:port/service, @host:port:sid or
     * @alias; a custom URL's last word.
     */
    static String database(String url) {
        Matcher m = NAME.matcher(url);
        if (!m.find()) {
            throw new IllegalArgumentException(url);
        }
        return m.group(1).toLowerCase();
    }

    private static final class Session implements InvocationHandler {

        private Session(Connection h2, Release release) {
            this.h2 = h2;
            this.release = release;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int count = args == null ? 0 : args.length;
            if (name.equals("isProxySession")) {
                return proxyUser != null;
            } else if (name.equals("openProxySession")) {
                proxyUser = ((Properties) args[1]).getProperty("PROXY_USER_NAME");
                return null;
            } else if (name.equals("close") && count == 1) {
                proxyUser = null;
                return null;
            } else if (name.equals("close") && count == 0) {
                if (release == null || !release.release((OracleConnection) proxy)) {
                    h2.close();
                }
                return null;
            } else if (name.equals("getStatementCacheSize")) {
                return statementCacheSize;
            } else if (name.equals("setStatementCacheSize")) {
                statementCacheSize = (Integer) args[0];
                return null;
            } else if (name.equals("isValid") && count == 0) {
                return !h2.isClosed();
            } else if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            } else if (name.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            } else if (name.equals("getMetaData")) {
                return metaData(h2.getMetaData());
            } else if (name.equals("equals") && count == 1) {
                return proxy == args[0];
            } else if (name.equals("hashCode") && count == 0) {
                return System.identityHashCode(proxy);
            }
            try {
                return method.invoke(h2, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * The user of a proxy session is the proxy user.
         */
        private DatabaseMetaData metaData(final DatabaseMetaData target) {
            return (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getUserName") && proxyUser != null) {
                        return proxyUser.toUpperCase();
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
        }

        private final Connection h2;
        private final Release release;
        private String proxyUser;
        private int statementCacheSize;
    }

    private StandInDatabase() {
    }

    private static final Pattern NAME = Pattern.compile("[@/:]([A-Za-z0-9_$#.]+)\\s*$");

    private static final Set<String> INITIALISED = new HashSet<String>();
}
