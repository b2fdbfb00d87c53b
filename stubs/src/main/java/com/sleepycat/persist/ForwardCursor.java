/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.io.Closeable;
import java.util.Iterator;

import com.sleepycat.je.LockMode;

public interface ForwardCursor<V> extends Iterable<V>, Closeable {

    V next();

    V next(LockMode lockMode);

    Iterator<V> iterator();

    Iterator<V> iterator(LockMode lockMode);

    void close();
}
