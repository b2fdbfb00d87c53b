/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

/**
 * A put would give a second entity the value of a unique secondary key; the transaction is no
 * longer valid.
 */
public class UniqueConstraintException extends DatabaseException {

    public UniqueConstraintException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
