/*
 * Turns a principal into a transaction on its connection, then prepares calls, inserts and queries
 * on that connection from text whose :name binds are rewritten for JDBC after translate. Each call
 * and query counts itself open on its transaction when made and released when closed. The
 * transaction commits or rolls back, resets and closes its connection when that count falls to
 * zero or when it is closed directly.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.jdbc.reset.ConnectionReset;
import oracle.dbtools.common.query.ResultRowIterator;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.SqlBinds;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.CompoundPrincipal;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.jdbc.OracleConnection;

/**
 * Runs statements in transactions on the connections of JDBC principals. The :name bind variables
 * of a statement are bound by name from the values given, with the types the statement declares.
 */
public abstract class BaseJDBCCallProvider implements JDBCCallProvider {

    protected BaseJDBCCallProvider() {
        // Runs from the constructor, so the timeout and resets are set before any statement is
        // prepared.
        activated();
    }

    @Override
    public JDBCTransaction transaction(Principal principal) throws SQLException {
        // Takes the JDBC part of a compound principal; any other principal must itself be a
        // JDBCPrincipal or the cast throws.
        JDBCPrincipal jdbc = principal instanceof CompoundPrincipal ? ((CompoundPrincipal) principal).principal(JDBCPrincipal.class) : (JDBCPrincipal) principal;
        if (jdbc == null) {
            throw new SQLException("No database connection for: " + principal);
        }
        Connection conn = jdbc.connection(null);
        // Auto-commit is turned off so that all statements form one unit, which Txn.close commits
        // or rolls back.
        conn.setAutoCommit(false);
        return new Txn(jdbc, conn);
    }

    @Override
    public JDBCCall call(Transaction txn, Statement stmt) throws SQLException {
        String sql = SqlBinds.jdbc(translate(stmt.sql()));
        // prepareCall is used so that OUT parameters can be registered and read back.
        return new Call(txn, stmt, prepare(connection(txn).prepareCall(sql)), null);
    }

    @Override
    public JDBCCall insert(Transaction txn, Statement stmt, String[] generatedKeyColumns) throws SQLException {
        String sql = SqlBinds.jdbc(translate(stmt.sql()));
        return new Call(txn, stmt, prepare(connection(txn).prepareStatement(sql, generatedKeyColumns)), generatedKeyColumns);
    }

    @Override
    public JDBCQuery query(final Transaction txn, final Statement stmt, final boolean cache) throws SQLException {
        // Prepared before it is counted, so a failed prepare leaves the transaction's count
        // unchanged.
        final PreparedStatement ps = prepare(connection(txn).prepareStatement(SqlBinds.jdbc(translate(stmt.sql()))));
        opened(txn);
        return new JDBCQuery() {
            @Override
            public void bind(Map<String, ?> values) throws SQLException {
                BaseJDBCCallProvider.bind(stmt, ps, values);
            }

            @Override
            public ResultRowIterator execute() throws SQLException {
                return new ResultSetIterator(stmt.sql(), ps.executeQuery(), cache);
            }

            @Override
            public void close() throws IOException {
                Closeables.close(ps);
                // Released after the statement is closed, so the last release can commit and close
                // the connection with nothing left open on it.
                released(txn);
            }
        };
    }

    /**
     * Adapts SQL text to the database; as it is by default.
     */
    protected String translate(String sql) {
        return sql;
    }

    /**
     * Called when the settings change: reads the statement timeout and makes the resets.
     */
    protected void activated() {
        // An unset timeout reads as 0, which prepare treats as no limit.
        timeout = PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration().get(DatabaseConstants.JDBC_STATEMENT_TIMEOUT, "0"), Integer.class);
        resets = new ConnectionReset() {
            @Override
            public void reset(Connection conn) {
                try {
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                    }
                    // A connection that is not an Oracle one makes unwrap throw, which is logged
                    // like any other failure after the rollback has already run.
                    OracleConnection ora = conn.unwrap(OracleConnection.class);
                    if (ora.isProxySession()) {
                        ora.close(OracleConnection.PROXY_SESSION);
                    }
                } catch (SQLException e) {
                    LOG.warning(e);
                }
            }
        };
    }

    protected ConnectionReset resets;

    private <T extends java.sql.Statement> T prepare(T statement) throws SQLException {
        if (timeout > 0) {
            statement.setQueryTimeout(timeout);
        }
        return statement;
    }

    private static void opened(Transaction txn) {
        if (txn instanceof Txn) {
            ((Txn) txn).open++;
        }
    }

    /**
     * The users of a transaction close its calls and queries, not the transaction: it closes when
     * the last of them closes.
     */
    private static void released(Transaction txn) throws IOException {
        // Example: a call and a query opened on one Txn make open 2; closing the call makes it 1,
        // and closing the query makes it 0 and closes the transaction. Other transaction types are
        // never closed here.
        if (txn instanceof Txn && --((Txn) txn).open == 0) {
            txn.close();
        }
    }

    private static Connection connection(Transaction txn) {
        if (txn instanceof JDBCTransaction) {
            return ((JDBCTransaction) txn).connection();
        }
        throw new IllegalArgumentException(String.valueOf(txn));
    }

    /**
     * Binds each bind variable of the statement: the value given, converted to the declared type,
     * and OUT variables of a call registered.
     */
    private static void bind(Statement stmt, PreparedStatement ps, Map<String, ?> values) throws SQLException {
        // Position i+1 is the JDBC index of the i-th bind in the text, so a name used twice is
        // bound twice.
        List<String> names = SqlBinds.names(stmt.sql());
        for (int i = 0; i < names.size(); i++) {
            Statement.Parameter parameter = stmt.parameter(names.get(i));
            Object value = value(values, names.get(i));
            // OUT and IN OUT parameters are registered only on callable statements; on a plain
            // prepared statement they are bound like IN values.
            if (parameter != null && parameter.access() != ParameterAccess.IN && ps instanceof CallableStatement) {
                ((CallableStatement) ps).registerOutParameter(i + 1, sqlType(parameter.type()));
                if (parameter.access() == ParameterAccess.OUT) {
                    // A pure OUT parameter takes no input value.
                    continue;
                }
            }
            if (value != null && parameter != null) {
                value = PrimitiveTypes.valueOf(value, parameter.type());
            }
            if (value == null) {
                // A missing value binds SQL NULL, typed by the declared parameter, or as VARCHAR
                // when none is declared.
                ps.setNull(i + 1, parameter == null ? Types.VARCHAR : sqlType(parameter.type()));
            } else if (value instanceof java.io.InputStream) {
                ps.setBinaryStream(i + 1, (java.io.InputStream) value);
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    private static Object value(Map<String, ?> values, String name) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Names match ignoring case, and the first matching key in the map's iteration order
            // wins.
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static int sqlType(Class<?> type) {
        // Example: Integer maps to NUMERIC, java.sql.Timestamp to TIMESTAMP because it is a Date
        // subclass, and String or any unlisted type to VARCHAR.
        if (Number.class.isAssignableFrom(type)) {
            return Types.NUMERIC;
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        if (java.io.InputStream.class.isAssignableFrom(type)) {
            return Types.BLOB;
        }
        return Types.VARCHAR;
    }

    /**
     * A call or insert.
     */
    private static final class Call implements JDBCCall {
        private Call(Transaction txn, Statement stmt, PreparedStatement ps, String[] keys) {
            // Counted open as soon as it is made, so the transaction stays open until this call is
            // closed.
            opened(txn);
            this.txn = txn;
            this.stmt = stmt;
            this.ps = ps;
            this.keys = keys;
        }

        @Override
        public void bind(Map<String, ?> values) throws SQLException {
            BaseJDBCCallProvider.bind(stmt, ps, values);
        }

        @Override
        public Map<String, Object> execute() throws SQLException {
            ps.execute();
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            if (keys != null) {
                ResultSet generated = ps.getGeneratedKeys();
                try {
                    // Only the first row of generated keys is read: column i+1 is stored under the
                    // i-th requested name.
                    if (generated.next()) {
                        for (int i = 0; i < keys.length; i++) {
                            result.put(keys[i], generated.getObject(i + 1));
                        }
                    }
                } finally {
                    Closeables.close(generated);
                }
            } else if (ps instanceof CallableStatement) {
                List<String> names = SqlBinds.names(stmt.sql());
                for (int i = 0; i < names.size(); i++) {
                    Statement.Parameter parameter = stmt.parameter(names.get(i));
                    if (parameter != null && parameter.access() != ParameterAccess.IN) {
                        result.put(parameter.name(), ((CallableStatement) ps).getObject(i + 1));
                    }
                }
            }
            return result;
        }

        @Override
        public void close() throws IOException {
            Closeables.close(ps);
            released(txn);
        }

        private final Transaction txn;
        private final Statement stmt;
        private final PreparedStatement ps;
        private final String[] keys;
    }

    /**
     * Commits on close, unless marked to roll back; then resets the session and gives the
     * connection back. Closing it again does nothing.
     */
    private static final class Txn implements JDBCTransaction {
        private Txn(JDBCPrincipal principal, Connection conn) {
            this.principal = principal;
            this.conn = conn;
        }

        @Override
        public Connection connection() {
            return conn;
        }

        @Override
        public void rollbackOnly() {
            rollbackOnly = true;
        }

        @Override
        public void close() throws IOException {
            // Guards a second close, which released can also trigger after the transaction was
            // closed directly.
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
            } catch (SQLException e) {
                // The commit or rollback failure comes out as IOException, after the finally
                // blocks have still reset and closed the connection.
                throw new IOException(e);
            } finally {
                try {
                    // The reset runs even when commit fails, and the connection is closed even
                    // when the reset throws.
                    principal.reset(conn);
                } finally {
                    Closeables.close(conn);
                }
            }
        }

        private final JDBCPrincipal principal;
        private final Connection conn;
        private boolean rollbackOnly;
        private boolean closed;
        /**
         * Number of calls and queries made on this transaction and not yet closed; only opened and
         * released change it.
         */
        private int open;
    }

    private int timeout;

    private static final Log LOG = Log.get(BaseJDBCCallProvider.class);
}
