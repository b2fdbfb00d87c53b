/*
 * Copies three columns of the current row of a dictionary result set into final fields, so a
 * procedure's parameters outlive the cursor.
 */
package oracle.dbtools.apex;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A parameter of a procedure, as the dictionary describes it.
 */
public class Argument {

    public Argument(ResultSet rs) throws SQLException {
        dataType = rs.getString("DATA_TYPE");
        typeName = rs.getString("TYPE_NAME");
        // A null COLUMN_NAME makes this throw NullPointerException; DATA_TYPE and TYPE_NAME are
        // kept even when null.
        col = rs.getString("COLUMN_NAME").toUpperCase();
    }

    /**
     * The name of the parameter, in upper case.
     */
    public String getCol() {
        return col;
    }

    /**
     * The JDBC type code, as text.
     */
    public String getDataType() {
        return dataType;
    }

    public String getTypeName() {
        return typeName;
    }

    private final String col;
    private final String dataType;
    private final String typeName;
}
