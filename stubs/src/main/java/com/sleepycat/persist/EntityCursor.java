/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.LockMode;

/**
 * A cursor over the entities (or keys) that were in its range when it was opened; entities deleted
 * since are skipped. Every entity it returns is a copy.
 */
public interface EntityCursor<V> extends ForwardCursor<V> {

    int count();

    V current();

    V current(LockMode lockMode);

    boolean delete();

    EntityCursor<V> dup();

    V first();

    V first(LockMode lockMode);

    CacheMode getCacheMode();

    V last();

    V last(LockMode lockMode);

    V nextDup();

    V nextDup(LockMode lockMode);

    V nextNoDup();

    V nextNoDup(LockMode lockMode);

    V prev();

    V prev(LockMode lockMode);

    V prevDup();

    V prevDup(LockMode lockMode);

    V prevNoDup();

    V prevNoDup(LockMode lockMode);

    void setCacheMode(CacheMode cacheMode);

    boolean update(V entity);
}
