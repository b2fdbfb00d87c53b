/*
 * Builds SQL text and bind declarations for entity tables. CallBuilder makes insert, update and
 * delete statements, and QueryBuilder makes selects. Both rely on Clauses, which appends FROM and
 * then a WHERE that always starts with the tenant condition, followed by any Expression
 * conditions. An Expression carries SQL text together with the bind variables it needs, and
 * declares them recursively when it joins a WHERE. The text and the bind declarations go to the
 * same StatementBuilder side by side.
 */
package oracle.dbtools.rt.jdbc.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.rt.home.NumericIdentifiers;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.Column;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.Table;
import oracle.dbtools.rt.jdbc.entity.JDBCEntityMetaData.TableProjection;

/**
 * The statements of an entity table, built from its metadata. Every value is a bind variable,
 * named after its column; each statement keeps to the rows of one tenant (:tenant_id), and those
 * of one entity keep to its row (:id). A row read as an entity holds id, guid, the columns of the
 * table, security_group_id and row_version, in that order.
 */
public final class JDBCEntityStatementBuilder {

	public static CallBuilder call() {
		return new CallBuilder();
	}

	public static QueryBuilder query() {
		return new QueryBuilder();
	}

	public static Expression column(Table table, String column) {
		// Qualifies the column with the table name, e.g. T.id, and declares no bind variable.
		return new Expression(table.name() + "." + column, null, null, null);
	}

	/**
	 * The bind variable :name, declared with its type and access.
	 */
	public static Expression parameter(String name, Class<?> type, ParameterAccess access) {
		return new Expression(":" + name, name, type, access);
	}

	public static Expression eq(Expression left, Expression right) {
		// Keeps both sides as parts, so declare reaches any parameter inside them; a column side
		// declares nothing.
		return new Expression(left.sql + " = " + right.sql, null, null, null, left, right);
	}

	public static final class CallBuilder {

		private CallBuilder() {
		}

		/**
		 * Deletes the row of :id.
		 */
		public Statement delete(Table table) {
			// Gives delete from T where T.security_group_id = :tenant_id and T.id = :id, and
			// declares tenant_id, then id.
			return this.delete().from(table).where(table, byId(table)).build();
		}

		/**
		 * Inserts a row of the tenant with the audit values; the database gives its id, guid and
		 * row_version.
		 */
		public Statement insert(Table table) {
			StatementBuilder statement = StatementBuilder.call();
			List<String> columns = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			for (Column column : table.columns()) {
				columns.add(column.column());
				values.add(":" + column.column());
				statement.parameter(column.column(), column.type(), ParameterAccess.IN);
			}
			// The tenant column is security_group_id, but its bind variable is :tenant_id, the
			// same name every WHERE clause uses.
			columns.add(TENANT_ID_COLUMN);
			values.add(":" + TENANT_ID);
			statement.parameter(TENANT_ID, NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN);
			// The audit columns are listed here in the order that the two audit calls below
			// declare them, so declarations line up with the placeholders.
			for (String audit : new String[] { CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON }) {
				columns.add(audit);
				values.add(":" + audit);
			}
			audit(statement, CREATED_BY, CREATED_ON);
			audit(statement, UPDATED_BY, UPDATED_ON);
			// For columns a and b this gives insert into T (a, b, security_group_id, created_by,
			// created_on, updated_by, updated_on) values (:a, :b, :tenant_id, :created_by,
			// :created_on, :updated_by, :updated_on).
			return statement.append("insert into " + table.name() + " (" + join(columns) + ") values (" + join(values) + ")").build();
		}

		/**
		 * Updates the columns of the row of :id with the audit values of the update, and counts its
		 * row_version up.
		 */
		public Statement update(Table table) {
			StatementBuilder statement = StatementBuilder.call();
			List<String> assignments = new ArrayList<String>();
			for (Column column : table.columns()) {
				assignments.add(column.column() + " = :" + column.column());
				statement.parameter(column.column(), column.type(), ParameterAccess.IN);
			}
			assignments.add(UPDATED_BY + " = :" + UPDATED_BY);
			assignments.add(UPDATED_ON + " = :" + UPDATED_ON);
			// Raised in SQL with no bind variable, so each update adds exactly one to the stored
			// value.
			assignments.add(ROW_VERSION + " = " + ROW_VERSION + " + 1");
			audit(statement, UPDATED_BY, UPDATED_ON);
			statement.append("update " + table.name() + " set " + join(assignments));
			// from is never called here, so the null projection writes no delete text, and where
			// only appends the WHERE to the update: ... row_version = row_version + 1 where
			// T.security_group_id = :tenant_id and T.id = :id.
			return new Clauses(statement, null).where(table, byId(table)).build();
		}

		public Clauses delete() {
			// The null projection marks this Clauses as a delete for from and defaultOrdering.
			return new Clauses(StatementBuilder.call(), null);
		}
	}

	public static final class QueryBuilder {

		private QueryBuilder() {
		}

		/**
		 * The entity of :id.
		 */
		public Statement entity(Table table) {
			// Gives select T.id, T.guid, T.a, ..., T.security_group_id, T.row_version from T where
			// T.security_group_id = :tenant_id and T.id = :id.
			return this.selectFrom(table).where(table, byId(table)).build();
		}

		/**
		 * The entities of the tenant, by id.
		 */
		public Statement entities(Table table) {
			// where with no conditions filters only by tenant; then order by T.id follows.
			return this.selectFrom(table).where(table).defaultOrdering(table).build();
		}

		public Clauses select() {
			// Empty rather than null, so from writes a select; project sets the column list before
			// from is called.
			return new Clauses(StatementBuilder.query(), "");
		}

		/**
		 * The rows of the table, as entities.
		 */
		public Clauses selectFrom(Table table) {
			List<String> columns = new ArrayList<String>();
			// Readers depend on this order, so any change here must be made in every reader too.
			columns.add(ID);
			columns.add(GUID);
			for (Column column : table.columns()) {
				columns.add(column.column());
			}
			columns.add(TENANT_ID_COLUMN);
			columns.add(ROW_VERSION);
			return this.select().project(JDBCEntityMetaData.projection(table, columns.toArray(new String[columns.size()]))).from(table);
		}
	}

	/**
	 * The clauses of a SELECT (with a projection) or of a DELETE, or the WHERE clause that follows
	 * the text already in the statement.
	 */
	public static final class Clauses {

		private Clauses(StatementBuilder statement, String projection) {
			this.statement = statement;
			this.projection = projection;
		}

		public Clauses project(TableProjection projection) {
			List<String> columns = new ArrayList<String>();
			for (String column : projection.columns()) {
				// Each column gets the table prefix, e.g. T.guid.
				columns.add(projection.table().name() + "." + column);
			}
			this.projection = join(columns);
			return this;
		}

		public Clauses from(Table table) {
			// The projection decides between the two forms: null writes delete from T, and 'T.id,
			// T.guid' writes select T.id, T.guid from T.
			this.statement.append(this.projection == null ? "delete from " : "select " + this.projection + " from ");
			this.statement.append(table.name());
			return this;
		}

		/**
		 * The rows of the tenant that meet every condition.
		 */
		public Clauses where(Table table, Expression... conditions) {
			// Every statement that passes through here is limited to one tenant, and the tenant
			// bind is declared each time.
			this.statement.append(" where ").append(table.name() + "." + TENANT_ID_COLUMN + " = :" + TENANT_ID);
			this.statement.parameter(TENANT_ID, NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN);
			for (Expression condition : conditions) {
				// Conditions are joined with and in the given order, and each declares its own
				// binds right after its text.
				this.statement.append(" and ").append(condition.sql);
				condition.declare(this.statement);
			}
			return this;
		}

		/**
		 * In the order of their ids; a DELETE has no order.
		 */
		public Clauses defaultOrdering(Table table) {
			if (this.projection != null) {
				this.statement.append(" order by " + table.name() + "." + ID);
			}
			return this;
		}

		public Statement build() {
			return this.statement.build();
		}

		private final StatementBuilder statement;
		/**
		 * Null for a delete or for an update's WHERE, and a column list for a select; it is not
		 * final because project replaces it.
		 */
		private String projection;
	}

	/**
	 * SQL text, and the bind variables that it declares.
	 */
	public static final class Expression {

		private Expression(String sql, String name, Class<?> type, ParameterAccess access, Expression... parts) {
			this.sql = sql;
			this.name = name;
			this.type = type;
			this.access = access;
			this.parts = parts;
		}

		/**
		 * Declares this expression's own bind first, then walks its parts depth first, left to
		 * right; for byId that declares only :id, since the column side has no name.
		 */
		private void declare(StatementBuilder statement) {
			if (this.name != null) {
				statement.parameter(this.name, this.type, this.access);
			}
			for (Expression part : this.parts) {
				part.declare(statement);
			}
		}

		private final String sql;
		private final String name;
		private final Class<?> type;
		private final ParameterAccess access;
		private final Expression[] parts;
	}

	private static Expression byId(Table table) {
		// Gives T.id = :id, with :id bound as the numeric identifier type.
		return eq(column(table, ID), parameter(ID, NumericIdentifiers.NUMERIC_IDENTIFIER_TYPE, ParameterAccess.IN));
	}

	private static void audit(StatementBuilder statement, String by, String on) {
		// The user is bound as a String and the time as a Timestamp.
		statement.parameter(by, String.class, ParameterAccess.IN);
		statement.parameter(on, Timestamp.class, ParameterAccess.IN);
	}

	private static String join(List<String> items) {
		return Iterables.join(items, ", ");
	}

	private static final String ID = "id";
	private static final String GUID = "guid";
	private static final String TENANT_ID = "tenant_id";
	private static final String TENANT_ID_COLUMN = "security_group_id";
	private static final String ROW_VERSION = "row_version";
	private static final String CREATED_BY = "created_by";
	private static final String CREATED_ON = "created_on";
	private static final String UPDATED_BY = "updated_by";
	private static final String UPDATED_ON = "updated_on";

	/**
	 * Private, since the class offers only static factories.
	 */
	private JDBCEntityStatementBuilder() {
	}
}
