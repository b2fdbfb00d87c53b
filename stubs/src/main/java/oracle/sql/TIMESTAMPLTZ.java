/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.TIMESTAMPLTZ (not the maker's code): only its type is
 * tested; the stand-in database hands back java.sql.Timestamp.
 */
package oracle.sql;

public abstract class TIMESTAMPLTZ extends Datum {
}
