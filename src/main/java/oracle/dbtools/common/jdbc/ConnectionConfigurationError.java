/*
 * Wraps a TranslatableMessage describing one configuration problem and shows it through toString;
 * the exception form keeps only the cause's message text.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;

/**
 * Why a connection pool cannot be made from its configuration.
 */
public class ConnectionConfigurationError {

    public ConnectionConfigurationError(Exception cause) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        this.message = new TranslatableMessage(String.valueOf(cause.getMessage()));
    }

    /**
     * The configuration lacks the setting.
     */
    public ConnectionConfigurationError(String setting) {
        this.message = new TranslatableMessage(DbCommonMessages.class, "ConnectionConfigurationError.0", "The setting {0} is missing", setting);
    }

    @Override
    public String toString() {
        return message.toString();
    }

    private final TranslatableMessage message;
}
