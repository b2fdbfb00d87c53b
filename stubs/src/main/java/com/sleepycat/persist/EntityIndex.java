/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

/**
 * Only keys and entities are declared; the library's EntityIndex also has get, contains, count,
 * delete and more.
 */
public interface EntityIndex<K, V> {

    EntityCursor<K> keys(Transaction txn, CursorConfig config);

    EntityCursor<V> entities(Transaction txn, CursorConfig config);
}
