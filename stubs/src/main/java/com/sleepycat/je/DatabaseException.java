/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
