/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.evolve;

public class Deleter extends Mutation {

    public Deleter(String className, int classVersion) {
        super(className, classVersion);
    }

    public Deleter(String declaringClass, int declaringClassVersion, String fieldName) {
        // The field name is dropped here; Berkeley DB keeps it.
        super(declaringClass, declaringClassVersion);
    }

    private static final long serialVersionUID = 1L;
}
