/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.evolve;

import java.io.Serializable;

/**
 * A change of a stored class; this stand-in only ever opens stores of the current classes, so
 * mutations are accepted and not applied.
 */
public abstract class Mutation implements Serializable {

    /**
     * No field name is kept, unlike Berkeley DB's Mutation, which also holds one.
     */
    Mutation(String className, int classVersion) {
        this.className = className;
        this.classVersion = classVersion;
    }

    public String getClassName() {
        return className;
    }

    public int getClassVersion() {
        return classVersion;
    }

    private final String className;
    private final int classVersion;
    private static final long serialVersionUID = 1L;
}
