/*
 * A common supertype; ProcessorRegistry sorts each loaded object by its two subinterfaces, and
 * STATUS is their shared result type.
 */
package oracle.dbtools.apex.hooks;

/**
 * An extension that takes part in serving gateway requests.
 */
public interface IProcessor {

    /**
     * HANDLED: the request is served, nothing else runs; MODIFIED: the request was changed;
     * DECLINED: nothing was done.
     */
    enum STATUS {
        HANDLED, MODIFIED, DECLINED
    }
}
