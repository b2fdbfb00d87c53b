/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

/**
 * Stand-in only: reads and advances the named counter of its store.
 */
public class Sequence {

    public interface Counter {
        long next(int delta);
    }

    public Sequence(Counter counter) {
        this.counter = counter;
    }

    /**
     * The next value: 1 for a new sequence, then one more each time (for a delta of 1).
     */
    public long get(Transaction txn, int delta) {
        // The transaction is ignored, and the value comes from the store's counter.
        return counter.next(delta);
    }

    private final Counter counter;
}
