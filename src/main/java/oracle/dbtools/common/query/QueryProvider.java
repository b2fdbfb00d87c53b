/*
 * Runs a statement with named parameter values and returns its rows, either for a principal or
 * inside an existing transaction.
 */
package oracle.dbtools.common.query;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.txn.Transaction;

public interface QueryProvider {
    public Iterator<ResultRow> query(Principal principal, Statement stmt, Map<String, ?> params);

    public Iterator<ResultRow> query(Transaction txn, Statement stmt, Map<String, ?> params,
            boolean next);
}
