/*
 * Binds a list of strings to a PL/SQL index-by table parameter through the Oracle JDBC extension.
 */
package oracle.dbtools.common.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;

/**
 * Binds PL/SQL index-by tables.
 */
public abstract class JDBCArrays {

    /**
     * Binds the values as a table of VARCHAR2 elements of the longest length given.
     */
    public static void setStringArray(CallableStatement stmt, int index, int maxElementLength, List<String> values) throws SQLException {
        // The table's capacity and its current length are both the list size, and an element
        // length of zero or less is raised to 1.
        stmt.unwrap(OracleCallableStatement.class).setPlsqlIndexTable(index, values.toArray(new String[values.size()]), values.size(), values.size(), Types.VARCHAR, Math.max(maxElementLength, 1));
    }

    private JDBCArrays() {
    }
}
