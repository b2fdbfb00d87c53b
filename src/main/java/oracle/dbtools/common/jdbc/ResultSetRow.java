/*
 * Copies the current row of a JDBC result set into two parallel lists, values and lower-cased
 * column names, and skips the implicit pagination row-number column. Each raw value passes through
 * massageValue. LOBs become streams, fully buffered in memory when cache is true. Oracle timestamp
 * types and java.sql.Date are read again as Timestamp. Nested cursors are read into an in-memory
 * row iterator, and other Oracle Datum values become strings when they can. Accessors use 1-based
 * indexes as JDBC does, and SQLExceptions leave wrapped by JDBCException.wrap.
 */
package oracle.dbtools.common.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.query.QueryPagination;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.query.ResultRows;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

class ResultSetRow implements ResultRow {
    ResultSetRow(ResultSet rs, boolean cache) {
        try {
            int size = rs.getMetaData().getColumnCount();
            for (int i = 0; i < size; i++) {
                final String columnName = rs.getMetaData().getColumnName(i + 1).toLowerCase();
                // Names are lower-cased first, so this check matches whatever case the driver
                // reports. A skipped column shifts later ones down: for columns (RN___, ENAME),
                // get(1) returns the ENAME value.
                if (QueryPagination.IMPLICIT_ROW_NUMBER_COLUMN.equals(columnName)) {
                    continue;
                }

                final Object columnValue = massageValue(cache, rs, i + 1);
                columns.add(columnValue);
                names.add(columnName);
            }
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        }
    }

    @Override
    public Object get(int index) {
        // Converts the 1-based index to the list position; index 0 or anything past size() makes
        // the list throw.
        return columns.get(index - 1);
    }

    @Override
    public <T> T get(int index, Class<T> type) {
        return PrimitiveTypes.valueOf(get(index), type);
    }

    @Override
    public String name(int index) {
        return names.get(index - 1);
    }

    @Override
    public int size() {
        return columns.size();
    }

    @Override
    public String toString() {
        return ResultRows.string(this);
    }

    /**
     * With cache true, the stream is read to its end now and replaced by an in-memory copy; with
     * false, the driver's stream is returned unread.
     */
    private static InputStream cache(boolean cache, InputStream stream) {
        if (cache) {
            // Copied as bytes: binary content is no text in any charset.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                StreamCopy.drain(stream, bytes);
            } catch (IOException e) {
                throw JDBCException.wrap(e);
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        }

        return stream;
    }

    private static Iterator<ResultRow> cache(boolean cache, Iterator<ResultRow> rows) {
        if (cache) {
            return ResultRows.cache(rows);
        }

        return rows;
    }

    /**
     * Character counterpart of the stream overload: a cached CLOB is read fully into a String and
     * served through a StringReader.
     */
    private static Reader cache(boolean cache, Reader stream) {
        if (cache) {
            final String text;
            try {
                text = StreamCopy.string(stream);
            } catch (IOException e) {
                throw JDBCException.wrap(e);
            }
            return new StringReader(text);
        }

        return stream;
    }

    private static Object massageValue(boolean cache, ResultSet rs, int column)
            throws SQLException {
        Object value = rs.getObject(column);

        try {
            // The LOB and timestamp checks come before the Datum branch, so those values get their
            // own conversion even where they are also Datum instances.
            if (Blob.class.isInstance(value)) {
                value = cache(cache, ((Blob) value).getBinaryStream());
            } else if (Clob.class.isInstance(value)) {
                value = cache(cache, ((Clob) value).getCharacterStream());
            } else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value)
                    || TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
                value = rs.getTimestamp(column);
            } else if (value instanceof ResultSet) {
                // A nested cursor is always cached, whatever the flag says, and its label names
                // the column number.
                value = cache(true, new ResultSetIterator("nested cursor, column: " + column,
                        (ResultSet) value, true));
            } else if (value instanceof Datum) {
                // allow oracle.sql.* objects access as strings
                final Datum datum = (Datum) value;

                // A Datum that cannot become a String is kept as the driver object.
                if (datum.isConvertibleTo(String.class)) {
                    value = datum.stringValue();
                }
            }
        } catch (SQLException e) {
            throw JDBCException.wrap(e);
        }

        return value;
    }

    private final List<Object> columns = new ArrayList<Object>();
    private final List<String> names = new ArrayList<String>();
}
