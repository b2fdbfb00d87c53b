/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.model;

public enum Relationship {
    /**
     * ONE_TO_MANY and MANY_TO_MANY are absent here.
     */
    MANY_TO_ONE, ONE_TO_ONE
}
