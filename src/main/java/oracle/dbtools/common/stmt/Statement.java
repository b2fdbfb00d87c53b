/*
 * An immutable holder of SQL text, its kind and its declared parameters, keyed by lower-cased
 * name. It is built through StatementBuilder, whose map the constructor copies, so later builder
 * changes do not reach a built Statement.
 */
package oracle.dbtools.common.stmt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SQL query or call, with :name bind variables, and the parameters it declares.
 */
public final class Statement {

    public enum Kind {
        QUERY, CALL
    }

    /**
     * One declared parameter.
     */
    public static final class Parameter {
        /**
         * Package-private, so parameters made outside this package come from StatementBuilder.
         */
        Parameter(String name, Class<?> type, ParameterAccess access) {
            this.name = name;
            this.type = type;
            this.access = access;
        }

        /**
         * The name as it was declared, with its case kept, while the map key is lower-cased.
         */
        public String name() {
            return name;
        }

        public Class<?> type() {
            return type;
        }

        public ParameterAccess access() {
            return access;
        }

        private final String name;
        private final Class<?> type;
        private final ParameterAccess access;
    }

    Statement(Kind kind, String sql, Map<String, Parameter> parameters) {
        this.kind = kind;
        this.sql = sql;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, Parameter>(parameters));
    }

    public Kind kind() {
        return kind;
    }

    public String sql() {
        return sql;
    }

    /**
     * The declared parameter of that name (names are not case sensitive), or null.
     */
    public Parameter parameter(String name) {
        // Lower-cases the lookup, so "ID" finds a parameter declared as "id" or "Id".
        return parameters.get(name.toLowerCase());
    }

    /**
     * True when the SQL refers to any of the bind variables.
     */
    public boolean usesParameters(String... names) {
        // Checks the SQL's bind names, not the declared parameters; with no names given the result
        // is false.
        for (String name : names) {
            if (SqlBinds.names(sql).contains(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return kind + " " + sql + " " + parameters.keySet();
    }

    private final Kind kind;
    private final String sql;
    private final Map<String, Parameter> parameters;
}
