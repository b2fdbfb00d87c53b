/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.evolve;

public class Converter extends Mutation {

    public Converter(String declaringClass, int declaringClassVersion, String fieldName, Conversion conversion) {
        // The field name and conversion are dropped here; Berkeley DB keeps them.
        super(declaringClass, declaringClassVersion);
    }

    private static final long serialVersionUID = 1L;
}
