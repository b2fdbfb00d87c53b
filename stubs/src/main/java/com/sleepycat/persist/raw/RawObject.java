/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.raw;

import java.util.Map;

public class RawObject {

    public RawObject(RawType type, Map<String, Object> values, RawObject superObject) {
        // The type and super object are dropped here; Berkeley DB keeps them.
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private final Map<String, Object> values;
}
