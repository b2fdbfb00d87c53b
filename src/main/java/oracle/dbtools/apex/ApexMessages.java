/*
 * Holds no state and cannot be instantiated; only its class object is ever used, as the key for
 * the bundle.
 */
package oracle.dbtools.apex;

/**
 * Names the oracle.dbtools.apex.ApexMessages bundle, the gateway's messages, which
 * TranslatableMessage looks up by this class.
 */
public class ApexMessages {

    private ApexMessages() {
        super();
    }
}
