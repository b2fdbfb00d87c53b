/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.evolve;

import java.io.Serializable;

import com.sleepycat.persist.model.EntityModel;

public interface Conversion extends Serializable {

    void initialize(EntityModel model);

    Object convert(Object fromValue);

    boolean equals(Object other);
}
