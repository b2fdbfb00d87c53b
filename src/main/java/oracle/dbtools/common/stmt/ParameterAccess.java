/*
 * Each Statement.Parameter carries one of these, and StatementBuilder's short form uses IN.
 */
package oracle.dbtools.common.stmt;

/**
 * Whether a statement's parameter carries a value in, out or both. The names are stored, so they
 * must not change.
 */
public enum ParameterAccess {
    IN, OUT, INOUT
}
