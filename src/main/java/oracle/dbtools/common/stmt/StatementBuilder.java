/*
 * Accumulates SQL text and parameter declarations, then produces a Statement; append joins text
 * exactly as given, with no separators.
 */
package oracle.dbtools.common.stmt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a Statement from SQL text and declared parameters.
 */
public final class StatementBuilder {

    public static StatementBuilder query() {
        return new StatementBuilder(Statement.Kind.QUERY);
    }

    public static StatementBuilder call() {
        return new StatementBuilder(Statement.Kind.CALL);
    }

    public StatementBuilder append(CharSequence text) {
        sql.append(text);
        return this;
    }

    /**
     * A String parameter that carries a value in.
     */
    public StatementBuilder parameter(String name) {
        return parameter(name, String.class, ParameterAccess.IN);
    }

    public StatementBuilder parameter(String name, Class<?> type, ParameterAccess access) {
        // Keys are lower-cased, so declaring "Id" and then "ID" leaves one entry, with the later
        // name, type and access, in the first one's position.
        parameters.put(name.toLowerCase(), new Statement.Parameter(name, type, access));
        return this;
    }

    public Statement build() {
        // May be called more than once; each Statement copies the parameters as they stand at that
        // moment.
        return new Statement(kind, sql.toString(), parameters);
    }

    private StatementBuilder(Statement.Kind kind) {
        this.kind = kind;
    }

    private final Statement.Kind kind;
    private final StringBuilder sql = new StringBuilder();
    private final Map<String, Statement.Parameter> parameters = new LinkedHashMap<String, Statement.Parameter>();
}
