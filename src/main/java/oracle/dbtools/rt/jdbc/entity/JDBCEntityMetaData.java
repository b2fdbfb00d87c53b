/*
 * An immutable description of how one entity type maps to a table. It holds the table (its
 * columns, natural key and scope, and parent column), a reader that turns a result row into an
 * instance, and a writer that turns an instance into column values. It may also hold the child
 * entity's own metadata and the column that links child rows to their parent, so one instance can
 * describe a whole tree. JDBCEntityStatementBuilder turns a Table into SQL, and projection names
 * the columns that a query selects.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.rt.home.tenants.TenantEntity;

/**
 * The table of an entity type, how its rows become instances and its instances column values, and
 * the table of its child entities, if it has one.
 * 
 * @param <T> the entity type
 */
public class JDBCEntityMetaData<T extends TenantEntity> {

	/**
	 * @param childEntity null when the entity has no child entities.
	 * @param childEntityColumn the column of the child table that holds the id of its parent.
	 */
	public JDBCEntityMetaData(Table table, JDBCEntityReader<T> reader, Transform<T, Map<String, Object>> writer,
			JDBCEntityMetaData<?> childEntity, Column childEntityColumn) {
		this.table = table;
		this.reader = reader;
		this.writer = writer;
		// Child metadata can have its own child, so the chain ends at the first null childEntity.
		this.childEntity = childEntity;
		this.childEntityColumn = childEntityColumn;
	}

	public Table table() {
		return this.table;
	}

	/**
	 * Makes an instance of a row that holds id, guid, the columns of the table,
	 * security_group_id and row_version, in that order.
	 */
	public JDBCEntityReader<T> reader() {
		return this.reader;
	}

	/**
	 * The values of the table's columns for an instance, in a new map keyed by column name.
	 */
	public Transform<T, Map<String, Object>> writer() {
		return this.writer;
	}

	public JDBCEntityMetaData<?> childEntity() {
		return this.childEntity;
	}

	public Column childEntityColumn() {
		return this.childEntityColumn;
	}

	/**
	 * The columns of the table to select.
	 */
	public static TableProjection projection(Table table, String... columns) {
		// Arrays.asList wraps the array, so the list has a fixed size and reflects that array;
		// selectFrom passes a new array each time.
		return new TableProjection(table, Arrays.asList(columns));
	}

	/**
	 * Where the natural key of an entity is unique: nowhere, within its tenant, or within its
	 * parent.
	 */
	public enum NaturalKeyScope {
		NONE, TENANT, PARENT
	}

	/**
	 * A named transform from a result row to an entity, so the metadata asks for a reader
	 * specifically.
	 */
	public interface JDBCEntityReader<T> extends Transform<ResultRow, T> {
	}

	/**
	 * A column, the type its values are bound as, and the field of the entity that holds its
	 * value.
	 */
	public static final class Column {

		/**
		 * type is the class that insert and update declare the column's bind variable with:
		 * Column("name", String.class, "name") binds :name as a String.
		 */
		public Column(String column, Class<?> type, String field) {
			this.column = column;
			this.type = type;
			this.field = field;
		}

		public String column() {
			return this.column;
		}

		public Class<?> type() {
			return this.type;
		}

		public String field() {
			return this.field;
		}

		private final String column;
		private final Class<?> type;
		private final String field;
	}

	/**
	 * A table: besides its columns it has id, guid, security_group_id, row_version and the audit
	 * columns created_by, created_on, updated_by and updated_on.
	 */
	public static final class Table {

		/**
		 * @param naturalKey null when the entity has none (and the scope is NONE).
		 * @param parentColumn the column that holds the id of the parent entity, or null.
		 */
		public Table(String name, List<Column> columns, Column naturalKey, NaturalKeyScope naturalKeyScope, Column parentColumn) {
			this.name = name;
			// unmodifiableList wraps the list without copying it, so changes the caller makes
			// through its own list still show in columns().
			this.columns = Collections.unmodifiableList(columns);
			this.naturalKey = naturalKey;
			this.naturalKeyScope = naturalKeyScope;
			this.parentColumn = parentColumn;
		}

		public String name() {
			return this.name;
		}

		public List<Column> columns() {
			return this.columns;
		}

		public Column naturalKey() {
			return this.naturalKey;
		}

		public NaturalKeyScope naturalKeyScope() {
			return this.naturalKeyScope;
		}

		public Column parentColumn() {
			return this.parentColumn;
		}

		private final String name;
		private final List<Column> columns;
		private final Column naturalKey;
		private final NaturalKeyScope naturalKeyScope;
		private final Column parentColumn;
	}

	/**
	 * Columns of a table, selected in that order.
	 */
	public static final class TableProjection {

		/**
		 * Private, so projection is the only way to make one.
		 */
		private TableProjection(Table table, List<String> columns) {
			this.table = table;
			this.columns = columns;
		}

		/**
		 * Read by Clauses.project when it writes the select list.
		 */
		Table table() {
			return this.table;
		}

		List<String> columns() {
			return this.columns;
		}

		private final Table table;
		private final List<String> columns;
	}

	/**
	 * Every field is final and set once in the constructor.
	 */
	private final Table table;
	private final JDBCEntityReader<T> reader;
	private final Transform<T, Map<String, Object>> writer;
	private final JDBCEntityMetaData<?> childEntity;
	private final Column childEntityColumn;
}
