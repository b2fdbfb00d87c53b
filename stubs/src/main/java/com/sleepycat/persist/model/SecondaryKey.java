/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field by which entities are found; ONE_TO_ONE keys are unique. With a related entity and
 * CASCADE, deleting that entity deletes the entities whose key is its primary key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecondaryKey {
    /**
     * Berkeley DB's name element is absent here.
     */
    Relationship relate();

    Class<?> relatedEntity() default void.class;

    DeleteAction onRelatedEntityDelete() default DeleteAction.ABORT;
}
