/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.model;

/**
 * ABORT leaves the entities that refer to a deleted entity as they are.
 */
public enum DeleteAction {
    /**
     * Berkeley DB's NULLIFY is absent here.
     */
    ABORT, CASCADE
}
