/*
 * Signals a failed pool lookup or a pool whose configuration holds errors, carrying an Error value
 * for code to branch on and a TranslatableMessage for display. The constructor is private, so
 * instances come only from the two factory methods, each of which fills in the message arguments
 * for its case.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.Translatable;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Iterables;

/**
 * A connection pool that does not exist or cannot be made.
 */
public class ConnectionPoolException extends RuntimeException implements TranslatableException {

    public enum Error {
        DOES_NOT_EXIST, BAD_CONFIGURATION
    }

    public static ConnectionPoolException doesNotExist(String poolName) {
        return new ConnectionPoolException(Error.DOES_NOT_EXIST,
                new TranslatableMessage(DbCommonMessages.class, "ConnectionPoolException.0", "The pool named: {0} does not exist", poolName));
    }

    public static ConnectionPoolException badConfiguration(String poolName, Iterable<ConnectionConfigurationError> errors) {
        return new ConnectionPoolException(Error.BAD_CONFIGURATION,
                new TranslatableMessage(DbCommonMessages.class, "ConnectionPoolException.1", "The pool named: {0} is not correctly configured: {1}", poolName, Iterables.join(errors, ", ")));
    }

    public Error error() {
        return error;
    }

    @Override
    public Translatable getTranslatableMessage() {
        return message;
    }

    private ConnectionPoolException(Error error, TranslatableMessage message) {
        super(message.toString());
        this.error = error;
        this.message = message;
    }

    private final Error error;
    /**
     * Transient, so it is not serialized; a deserialized instance keeps only the detail text
     * passed to the superclass.
     */
    private final transient TranslatableMessage message;

    private static final long serialVersionUID = 1L;
}
