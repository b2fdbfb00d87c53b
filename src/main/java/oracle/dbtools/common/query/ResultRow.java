package oracle.dbtools.common.query;

/**
 * A single row of data from a SQL query result set.
 * 
 */
public interface ResultRow {
    /**
     * Indexes run from 1 to size(), as in JDBC.
     */
    public Object get(int index);

    public <T> T get(int index, Class<T> type);

    public String name(int index);

    public int size();
}
