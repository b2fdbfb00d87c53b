/*
 * Holds no state; the private constructor leaves the class usable only as a lookup key.
 */
package oracle.dbtools.listener;

/**
 * Names the oracle.dbtools.listener.ListenerMessages bundle, the messages of virus scanning, which
 * TranslatableMessage looks up by this class.
 */
public class ListenerMessages {

    private ListenerMessages() {
        super();
    }
}
