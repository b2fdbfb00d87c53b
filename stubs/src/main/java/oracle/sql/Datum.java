/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.Datum (not the maker's code): a value of an
 * Oracle SQL type. The stand-in database hands back standard Java values, so none is made.
 */
package oracle.sql;

public abstract class Datum {

    public abstract boolean isConvertibleTo(Class<?> type);

    public abstract String stringValue();
}
