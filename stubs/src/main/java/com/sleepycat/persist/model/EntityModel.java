/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.model;

import com.sleepycat.persist.raw.RawType;

public abstract class EntityModel {

    public abstract RawType getRawType(String className);
}
