/*
 * Hands out pool principals, transactions on their connections, and prepared calls, inserts and
 * queries that run within a given transaction.
 */
package oracle.dbtools.common.jdbc;

import java.security.Principal;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

/**
 * Runs statements on the database connections of JDBC principals.
 */
public interface JDBCCallProvider {

    /**
     * The principal of the pool, or of the default pool when the identifier is null.
     */
    JDBCPrincipal principal(String poolIdentifier);

    /**
     * A transaction on a connection of the JDBC principal, or of the JDBC principal within a
     * CompoundPrincipal.
     */
    JDBCTransaction transaction(Principal principal) throws SQLException;

    /**
     * A prepared call of the statement, within the transaction.
     */
    JDBCCall call(Transaction txn, Statement stmt) throws SQLException;

    /**
     * Like call, but execute returns the values of the named generated key columns.
     */
    JDBCCall insert(Transaction txn, Statement stmt, String[] generatedKeyColumns) throws SQLException;

    /**
     * @param cache whether each row is copied in full as it is read, LOBs included.
     */
    JDBCQuery query(Transaction txn, Statement stmt, boolean cache) throws SQLException;
}
