/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.je;

import java.io.File;

/**
 * An environment folder; the entity stores opened in it keep their data in a file there.
 */
public class Environment {

    public Environment(File envHome, EnvironmentConfig config) {
        if (!envHome.isDirectory()) {
            throw new DatabaseException("No such folder: " + envHome);
        }
        this.home = envHome;
    }

    /**
     * Parent and config are ignored, and each call returns a new Transaction with no tie to this
     * environment.
     */
    public Transaction beginTransaction(Transaction parent, TransactionConfig config) {
        return new Transaction();
    }

    /**
     * Does nothing here; the library's close releases the environment, which cannot be used
     * afterwards.
     */
    public void close() {
    }

    public File getHome() {
        return home;
    }

    private final File home;
}
