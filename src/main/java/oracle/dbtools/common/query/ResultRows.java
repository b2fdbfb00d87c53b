/*
 * Builds in-memory ResultRow values and iterators over them. The class itself is an iterator over
 * a fixed row array that also reports page offset and size; closing it stops further rows. Static
 * helpers create rows from named columns, join rows side by side, project rows to chosen column
 * names, read an iterator fully into memory and render rows as bracketed text. Every row type here
 * extends Base, which compares rows by their values in column order through ColumnIterator, so
 * names do not affect equality.
 */
package oracle.dbtools.common.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Transform;

/**
 * Factory class for {@link ResultRow} objects and related projections.
 */
public class ResultRows extends AbstractIterator<ResultRow> implements Results {
    private ResultRows(int pageOffset, int pageSize, ResultRow... rows) {
        this.pageOffset = pageOffset;
        this.pageSize = pageSize;
        this.rows = rows;
    }

    public void close() throws IOException {
        // Only sets a flag; advance checks it, so rows not yet read are no longer returned.
        closed = true;
    }

    public long pageOffset() {
        return pageOffset;
    }

    public long pageSize() {
        return pageSize;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ResultRows [pageOffset=");
        builder.append(pageOffset);
        builder.append(", pageSize=");
        builder.append(pageSize);
        builder.append(", rows=");
        builder.append(Arrays.toString(rows));
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected ResultRow advance() {
        ResultRow row = null;
        // Returns null once closed or past the last row; pos moves only when a row is handed out.
        if (!closed && pos < rows.length) {
            row = rows[pos];
            pos++;
        }

        return row;
    }

    public static class ResultColumn {
        private ResultColumn(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ResultColumn other = (ResultColumn) obj;
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            if (value == null) {
                if (other.value != null) {
                    return false;
                }
            } else if (!value.equals(other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ResultColumn [name=");
            builder.append(name);
            builder.append(", value=");
            builder.append(value);
            builder.append("]");
            return builder.toString();
        }

        private final String name;
        private final Object value;
    }

    public static Iterator<ResultRow> cache(Iterator<ResultRow> rows) {
        final ArrayList<ResultRow> cached = new ArrayList<ResultRow>();
        Iterators.add(cached, rows);

        // The whole source is read before returning. The copy reports pageOffset -1 and pageSize
        // 0, so the source's page details are not carried over.
        final ResultRow[] array = cached.toArray(new ResultRow[cached.size()]);
        return rows(array);
    }

    public static ResultColumn column(String name, Object value) {
        return new ResultColumn(name, value);
    }

    public static ResultRow join(ResultRow left, ResultRow... right) {
        final List<ResultColumn> columns = new ArrayList<ResultColumn>();

        // Columns keep their order, left first and then each right row in turn. Duplicate names
        // are kept, so joining (a, b) with (b, c) gives (a, b, b, c).
        columns(columns, left);

        for (final ResultRow current : right) {
            columns(columns, current);
        }

        return row(columns);
    }

    public static Iterator<ResultRow> projection(Iterator<ResultRow> rows, String... names) {
        // Column positions are resolved by ProjectRowsByName from the first row that passes
        // through.
        return Iterators.transform(rows, new ProjectRowsByName(names));
    }

    public static ResultRow row(Collection<ResultColumn> columns) {
        return row(columns.toArray(new ResultColumn[columns.size()]));
    }

    public static ResultRow row(ResultColumn... columns) {
        return new Row(columns);
    }

    public static ResultRow row(String[] names, Object[] values) {
        // Names and values are paired by position, so both arrays must have the same length.
        if (names.length != values.length) {
            throw new IllegalArgumentException();
        }

        final int size = names.length;
        final ResultColumn[] columns = new ResultColumn[size];

        for (int i = 0; i < size; i++) {
            columns[i] = column(names[i], values[i]);
        }

        return row(columns);
    }

    public static Iterator<ResultRow> rows(int pageOffset, int pageSize, ResultRow... rows) {
        return new ResultRows(pageOffset, pageSize, rows);
    }

    public static Iterator<ResultRow> rows(ResultRow... rows) {
        // Unpaged rows report pageOffset -1 and pageSize 0.
        return rows(-1, 0, rows);
    }

    /**
     * Only values appear, joined with ", " between brackets; column names are left out.
     */
    public static String string(ResultRow row) {
        final StringBuilder builder = new StringBuilder();

        builder.append("[");

        final ColumnIterator columns = new ColumnIterator(row);
        builder.append(Iterators.join(columns, ", "));

        builder.append("]");

        return builder.toString();
    }

    public static String string(Iterator<ResultRow> rows) {
        // Consumes the iterator and writes one bracketed line, ending in a newline, per row.
        final StringBuilder builder = new StringBuilder();
        while (rows.hasNext()) {
            final ResultRow row = rows.next();

            builder.append("[");

            final ColumnIterator columns = new ColumnIterator(row);
            builder.append(Iterators.join(columns, ", "));

            builder.append("]\n");
        }

        return builder.toString();
    }

    private static void columns(List<ResultColumn> columns, ResultRow current) {
        // current is read with 1-based indexes, so list position i maps to column i + 1.
        for (int i = 0; i < current.size(); i++) {
            columns.add(column(current.name(i + 1), current.get(i + 1)));
        }
    }

    private abstract static class Base implements ResultRow {
        protected Base() {}

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Any ResultRow implementation can compare equal to a Base row when its values match
            // position by position.
            if (!(obj instanceof ResultRow)) {
                return false;
            }
            final ColumnIterator thisColumns = new ColumnIterator(Base.this);
            final ColumnIterator otherColumns = new ColumnIterator((ResultRow) obj);
            return Iterators.equals(thisColumns, otherColumns);
        }

        @Override
        public int hashCode() {
            // Hash is taken from the values alone, as equals compares them, whatever toString a
            // subclass gives.
            return ResultRows.string(Base.this).hashCode();
        }

        @Override
        public String toString() {
            return ResultRows.string(Base.this);
        }
    }

    private static class ProjectedRow extends Base {
        private ProjectedRow(ResultRow row, int... indices) {
            this.row = row;
            this.indices = indices;
        }

        @Override
        public Object get(int index) {
            // index is this projection's 1-based position; indices maps it to the underlying row's
            // 1-based column.
            return row.get(indices[index - 1]);
        }

        @Override
        public <T> T get(int index, Class<T> type) {
            // type.cast only checks the type, so unlike ColumnIterator.next(Class) no conversion
            // happens; a mismatch throws ClassCastException.
            return type.cast(get(index));
        }

        @Override
        public String name(int index) {
            return row.name(indices[index - 1]);
        }

        @Override
        public int size() {
            return indices.length;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ProjectedRow [indices=");
            builder.append(Arrays.toString(indices));
            builder.append(", row=");
            builder.append(row);
            builder.append("]");
            return builder.toString();
        }

        private final int[] indices;
        private final ResultRow row;
    }

    private static final class ProjectRowsByName implements Transform<ResultRow, ResultRow> {
        private ProjectRowsByName(String[] names) {
            this.names = names;
        }

        @Override
        public ResultRow apply(ResultRow row) {
            // indices is computed from the first row only and then shared by every projected row,
            // so all rows must have the same column layout.
            if (indices == null) {
                // build this first time through
                indices = new int[names.length];

                // For names {"b", "a"} over a row with columns (a, b, c), the loops give indices
                // {2, 1}. A name appearing twice in the row takes its last position.
                for (int i = 0; i < row.size(); i++) {
                    final String name = row.name(i + 1);
                    for (int j = 0; j < names.length; j++) {
                        if (name.equals(names[j])) {
                            indices[j] = i + 1;
                        }
                    }
                }
            }

            return new ProjectedRow(row, indices);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ProjectRowsByName [indices=");
            builder.append(Arrays.toString(indices));
            builder.append(", names=");
            builder.append(Arrays.toString(names));
            builder.append("]");
            return builder.toString();
        }

        private int[] indices = null;

        private final String[] names;
    }

    private static class Row extends Base {
        public Row(ResultColumn... columns) {
            this.columns = columns;
        }

        @Override
        public Object get(int index) {
            // Columns are stored as given, so the varargs array backs the row; index 0 makes the
            // array access throw.
            return columns[index - 1].value;
        }

        @Override
        public <T> T get(int index, Class<T> type) {
            return type.cast(get(index));
        }

        @Override
        public String name(int index) {
            return columns[index - 1].name;
        }

        @Override
        public int size() {
            return columns.length;
        }

        private final ResultColumn[] columns;
    }

    /**
     * pos is the next array slot advance hands out; closed, once set, makes advance return null.
     */
    private int pos = 0;
    private final int pageOffset;
    private final int pageSize;
    private final ResultRow[] rows;

    private boolean closed = false;
};
