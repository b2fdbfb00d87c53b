/*
 * Runs every check in the constructor and records one error for each missing or empty setting
 * instead of stopping at the first, so a caller that finds isValid false can report every gap at
 * once through errors.
 */
package oracle.dbtools.common.config.db;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.config.Configuration;
import oracle.dbtools.common.jdbc.ConnectionConfigurationError;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Checks that a configuration holds what a connection needs: a user, a password, and what its
 * connection type needs to make the JDBC URL.
 */
class ValidatedConnection {

    ValidatedConnection(Configuration conf) {
        this.conf = conf;
        need(DatabaseConstants.DB_USERNAME);
        need(DatabaseConstants.DB_PASSWORD);
        // An unset type counts as basic, and so does any type that is neither TNS nor custom URL;
        // the comparison ignores case.
        String type = conf.get(DatabaseConstants.DB_CONNECTION_TYPE, DatabaseConstants.CONN_TYPE_BASIC);
        if (type.equalsIgnoreCase(DatabaseConstants.CONN_TYPE_TNS)) {
            need(DatabaseConstants.DB_TNSALIASNAME);
        } else if (type.equalsIgnoreCase(DatabaseConstants.CONN_TYPE_CUSTOMURL)) {
            need(DatabaseConstants.DB_CUSTOMURL);
        } else {
            need(DatabaseConstants.DB_HOST);
            need(DatabaseConstants.DB_PORT);
            // A service name makes the SID unneeded; with neither set, only the SID is reported as
            // missing.
            if (NullOrEmpty.nullOrEmpty(conf.get(DatabaseConstants.DB_SERVICENAME))) {
                need(DatabaseConstants.DB_SID);
            }
        }
    }

    boolean isValid() {
        return errors.isEmpty();
    }

    Configuration conf() {
        return conf;
    }

    Iterable<ConnectionConfigurationError> errors() {
        return errors;
    }

    private void need(String setting) {
        if (NullOrEmpty.nullOrEmpty(conf.get(setting))) {
            errors.add(new ConnectionConfigurationError(setting));
        }
    }

    private final Configuration conf;
    private final List<ConnectionConfigurationError> errors = new ArrayList<ConnectionConfigurationError>();
}
