/*
 * Adds access to the single connection that the transaction's work runs on.
 */
package oracle.dbtools.common.jdbc;

import java.sql.Connection;

import oracle.dbtools.common.txn.Transaction;

/**
 * A transaction on one database connection: closing it commits, or rolls back, resets the
 * session and gives the connection back. It closes too when the last call or query opened on it
 * closes.
 */
public interface JDBCTransaction extends Transaction {

    Connection connection();
}
