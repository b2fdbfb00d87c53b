/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleTypes (not the maker's code): the SQL
 * type codes that the project uses beside java.sql.Types.
 */
package oracle.jdbc;

public abstract class OracleTypes {

    /**
     * Oracle's class has many more type codes.
     */
    public static final int BFILE = -13;

    private OracleTypes() {
    }
}
