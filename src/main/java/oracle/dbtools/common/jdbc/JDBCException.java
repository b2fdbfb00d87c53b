/*
 * Turns SQL failures into an unchecked exception tagged with a Kind, so callers can tell
 * resource-limit refusals apart from other failures.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * A database failure, unchecked.
 */
public class JDBCException extends RuntimeException {

    public enum Kind {
        /** The database refused work because a resource limit was reached. */
        LIMIT_EXCEEDED,
        OTHER
    }

    /**
     * An existing JDBCException is returned as it is and keeps its Kind; anything else is wrapped
     * as OTHER.
     */
    public static JDBCException wrap(Throwable cause) {
        if (cause instanceof JDBCException) {
            return (JDBCException) cause;
        }
        return new JDBCException(cause, Kind.OTHER);
    }

    /**
     * Throws a LIMIT_EXCEEDED JDBCException when the error is one of the database's resource
     * limits: sessions, processes, open cursors, profile or resource manager limits.
     */
    public static void checkForDbLimitExceeded(SQLException e) {
        // Error code 2395 falls in the range and 20 is listed, so both throw; any other code, such
        // as 942, returns normally.
        if (LIMITS.contains(e.getErrorCode()) || (e.getErrorCode() >= 2391 && e.getErrorCode() <= 2399)) {
            throw new JDBCException(e, Kind.LIMIT_EXCEEDED);
        }
    }

    public Kind kind() {
        return kind;
    }

    private JDBCException(Throwable cause, Kind kind) {
        super(cause);
        this.kind = kind;
    }

    private final Kind kind;

    private static final List<Integer> LIMITS = Arrays.asList(18, 20, 40, 1000, 56735);

    private static final long serialVersionUID = 1L;
}
