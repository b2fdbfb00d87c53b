/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.evolve;

public class Renamer extends Mutation {

    public Renamer(String fromClass, int fromVersion, String toClass) {
        // The new class name is dropped here; Berkeley DB keeps it.
        super(fromClass, fromVersion);
    }

    private static final long serialVersionUID = 1L;
}
