/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes made in a transaction are seen at once; abort undoes them, latest first.
 */
public class Transaction {

    /**
     * Commit never checks valid here, so it succeeds after a failed write, where the library
     * requires an abort.
     */
    public synchronized void commit() {
        undo.clear();
        valid = false;
    }

    public synchronized void abort() {
        for (int i = undo.size() - 1; i >= 0; i--) {
            undo.get(i).run();
        }
        undo.clear();
        valid = false;
    }

    public synchronized boolean isValid() {
        return valid;
    }

    /**
     * Stand-in only: what abort must do to undo a write made in this transaction.
     */
    public synchronized void onAbort(Runnable undoWrite) {
        undo.add(undoWrite);
    }

    /**
     * Stand-in only: after a failed write the transaction can only be aborted.
     */
    public synchronized void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Transaction " + id;
    }

    private final List<Runnable> undo = new ArrayList<Runnable>();
    private boolean valid = true;
    private final int id = System.identityHashCode(this);
}
