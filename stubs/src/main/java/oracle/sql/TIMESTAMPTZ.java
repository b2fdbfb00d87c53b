/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.TIMESTAMPTZ (not the maker's code): only its type is
 * tested; the stand-in database hands back java.sql.Timestamp.
 */
package oracle.sql;

public abstract class TIMESTAMPTZ extends Datum {
}
