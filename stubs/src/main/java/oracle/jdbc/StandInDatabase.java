/*
 * The stand-in database server behind the Oracle JDBC and UCP stand-ins (not the maker's code).
 * Each service name or SID of a connect URL is one H2 database in Oracle mode, in memory, to which
 * SQL is handed on; what H2 cannot run, PL/SQL, is run by StandInPlsql. The first user to connect
 * to a database owns it; the first connection makes the dictionary and runs the script named by
 * the system property stub.db.init, when it is set: statements end with ';', PL/SQL units with a
 * line holding only '/'. Connections are OracleConnections that record proxy sessions.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.internal.OracleResultSet;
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
        // Host and port play no part here: any URL naming the same service or SID reaches the same
        // in-memory H2 database. Oracle's driver connects to the host and port that the URL names.
        String database = database(url);
        java.util.Properties credentials = new java.util.Properties();
        credentials.setProperty("user", user);
        credentials.setProperty("password", password);
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH", credentials);
        Session session = new Session(h2, release);
        OracleConnection connection = (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class, ValidConnection.class }, session);
        synchronized (INITIALISED) {
            if (INITIALISED.add(database)) {
                StandInPlsql.dictionary(h2);
                String script = System.getProperty("stub.db.init");
                if (script != null) {
                    try {
                        run(connection, new String(java.nio.file.Files.readAllBytes(new java.io.File(script).toPath()), "UTF-8"));
                    } catch (java.io.IOException e) {
                        throw new SQLException(script, e);
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Runs each statement of a script.
     */
    static void run(Connection connection, String script) throws SQLException {
        java.sql.Statement stmt = connection.createStatement();
        try {
            StringBuilder statement = new StringBuilder();
            for (String line : script.split("\r?\n")) {
                if (line.trim().equals("/")) {
                    stmt.execute(statement.toString());
                    statement.setLength(0);
                    continue;
                }
                statement.append(line).append('\n');
                String text = statement.toString().trim();
                if (text.endsWith(";") && !StandInPlsql.isUnit(text)) {
                    stmt.execute(text.substring(0, text.length() - 1));
                    statement.setLength(0);
                } else if (text.isEmpty()) {
                    statement.setLength(0);
                }
            }
        } finally {
            stmt.close();
        }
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
                // Only the name is recorded here: SQL still runs as the connecting H2 user, and
                // just DatabaseMetaData.getUserName reports the proxy user. The type and other
                // properties are ignored, while Oracle's driver runs the session as that user.
                proxyUser = ((Properties) args[1]).getProperty("PROXY_USER_NAME");
                return null;
            } else if (name.equals("close") && count == 1) {
                // Any option ends only the proxy session here and leaves the connection open.
                // Oracle's driver does that only for PROXY_SESSION.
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
            } else if ((name.equals("prepareCall") || name.equals("prepareStatement")) && StandInPlsql.handles((String) args[0])) {
                return Proxy.newProxyInstance(OracleCallableStatement.class.getClassLoader(), new Class<?>[] { OracleCallableStatement.class },
                        new PlsqlCall(proxy, (String) args[0]));
            } else if (name.equals("prepareCall") || name.equals("prepareStatement") || name.equals("createStatement")) {
                return wrap(method.invoke(h2, args), proxy);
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

    /**
         * A statement of H2 that hands PL/SQL text to StandInPlsql and whose result sets are
         * OracleResultSets.
         */
        private Object wrap(final Object statement, final Object connection) {
            Class<?> type = statement instanceof java.sql.CallableStatement ? OracleCallableStatement.class
                    : statement instanceof java.sql.PreparedStatement ? java.sql.PreparedStatement.class : java.sql.Statement.class;
            return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (args != null && args.length == 1 && args[0] instanceof String && name.startsWith("execute") && StandInPlsql.handles((String) args[0])) {
                        StandInPlsql.execute(h2, plsql, (String) args[0], new java.util.HashMap<Integer, Object>(), new java.util.HashMap<Integer, Object>());
                        return name.equals("execute") ? Boolean.FALSE : (Object) 0;
                    } else if (name.equals("getConnection")) {
                        return connection;
                    }
                    try {
                        Object result = method.invoke(statement, args);
                        if (result instanceof ResultSet) {
                            final ResultSet rs = (ResultSet) result;
                            return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { OracleResultSet.class }, new InvocationHandler() {
                                @Override
                                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                                    if (m.getName().equals("closeStatementOnClose")) {
                                        ((java.sql.Statement) statement).closeOnCompletion();
                                        return null;
                                    }
                                    try {
                                        return m.invoke(rs, a);
                                    } catch (InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                }
                            });
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            });
        }

        /**
         * A call of a PL/SQL block: keeps the values bound, runs the block and answers its OUT
         * values.
         */
        private final class PlsqlCall implements InvocationHandler {

            private PlsqlCall(Object connection, String sql) {
                this.connection = connection;
                this.sql = sql;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("setPlsqlIndexTable")) {
                    // Elements are copied into a String[] whatever elementSqlType says, so
                    // elements that are not Strings throw ArrayStoreException. maxLength and
                    // elementMaxLength are ignored here. Oracle's driver also binds numeric tables
                    // as numbers.
                    in.put((Integer) args[0], java.util.Arrays.copyOf((Object[]) args[1], (Integer) args[3], String[].class));
                } else if (name.equals("setNull")) {
                    in.put((Integer) args[0], null);
                } else if (name.startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
                    in.put((Integer) args[0], args[1]);
                } else if (name.equals("clearParameters")) {
                    in.clear();
                } else if (name.equals("execute") || name.equals("executeUpdate")) {
                    out.clear();
                    StandInPlsql.execute(h2, plsql, sql, in, out);
                    return name.equals("execute") ? Boolean.FALSE : (Object) 0;
                } else if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
                    Object value = out.get(args[0]);
                    wasNull = value == null;
                    if (name.equals("getString")) {
                        return value == null ? null : value.toString();
                    } else if (name.equals("getInt")) {
                        return value == null ? 0 : ((Number) value).intValue();
                    }
                    return value;
                } else if (name.equals("wasNull")) {
                    return wasNull;
                } else if (name.equals("getConnection")) {
                    return connection;
                } else if (name.equals("unwrap") || name.equals("isWrapperFor")) {
                    return name.equals("unwrap") ? proxy : (Object) ((Class<?>) args[0]).isInstance(proxy);
                } else if (name.equals("isClosed")) {
                    return closed;
                } else if (name.equals("close")) {
                    closed = true;
                } else if (!name.equals("registerOutParameter") && !name.equals("setQueryTimeout")) {
                    throw new java.sql.SQLFeatureNotSupportedException(name);
                }
                return null;
            }

            private final Object connection;
            private final String sql;
            private final Map<Integer, Object> in = new java.util.HashMap<Integer, Object>();
            private final Map<Integer, Object> out = new java.util.HashMap<Integer, Object>();
            private boolean wasNull;
            private boolean closed;
        }

        private final Connection h2;
        private final Release release;
        private final StandInPlsql.Session plsql = new StandInPlsql.Session();
        private String proxyUser;
        private int statementCacheSize;
    }

    private StandInDatabase() {
    }

    private static final Pattern NAME = Pattern.compile("[@/:]([A-Za-z0-9_$#.]+)\\s*$");

    private static final Set<String> INITIALISED = new HashSet<String>();
}
