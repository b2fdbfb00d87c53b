/*
 * Cannot be instantiated; only its class object matters, as the key for finding the bundle.
 */
package oracle.dbtools.common;

/**
 * Names the oracle.dbtools.common.DbCommonMessages bundle, the messages of the database
 * configuration, which TranslatableMessage looks up by this class.
 */
public class DbCommonMessages {

    private DbCommonMessages() {
        super();
    }
}
