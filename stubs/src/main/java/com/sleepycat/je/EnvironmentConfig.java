/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

public class EnvironmentConfig {

    /**
     * Both setters ignore their argument here, unlike the library's, which record it.
     */
    public EnvironmentConfig setAllowCreate(boolean allowCreate) {
        return this;
    }

    public EnvironmentConfig setTransactional(boolean transactional) {
        return this;
    }
}
