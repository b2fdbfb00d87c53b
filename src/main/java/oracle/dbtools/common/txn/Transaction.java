/*
 * The caller marks failure with rollbackOnly before closing, so that close does not commit.
 */
package oracle.dbtools.common.txn;

import java.io.Closeable;

/**
 * A unit of work that is committed when it is closed, unless it was marked to roll back.
 */
public interface Transaction extends Closeable {

    void rollbackOnly();
}
