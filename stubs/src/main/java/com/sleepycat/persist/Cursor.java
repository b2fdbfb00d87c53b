/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

/**
 * The keys in range when the cursor opened; it moves over those whose entity is still stored, and
 * gives the entity (a copy) or the key.
 */
final class Cursor<V> implements EntityCursor<V> {

    Cursor(PrimaryIndex<?, ?> primary, Transaction txn, List<Object> keys, boolean entities) {
        this.primary = (PrimaryIndex<Object, Object>) primary;
        this.txn = txn;
        this.keys = keys;
        this.entities = entities;
    }

    @Override
    public V next() {
        return move(1);
    }

    @Override
    public V next(LockMode lockMode) {
        // The lock mode is ignored, here and in every other overload that takes one.
        return next();
    }

    @Override
    public V prev() {
        return move(-1);
    }

    @Override
    public V prev(LockMode lockMode) {
        return prev();
    }

    @Override
    public V first() {
        at = -1;
        return next();
    }

    @Override
    public V first(LockMode lockMode) {
        return first();
    }

    @Override
    public V last() {
        at = keys.size();
        return prev();
    }

    @Override
    public V last(LockMode lockMode) {
        return last();
    }

    @Override
    public V current() {
        return at < 0 || at >= keys.size() ? null : value(at);
    }

    @Override
    public V current(LockMode lockMode) {
        return current();
    }

    @Override
    public V nextDup() {
        // Dup and NoDup moves are plain next or prev in this stub. The library confines nextDup to
        // duplicates of the current key, which gives null on a primary index, and makes NoDup
        // moves skip them.
        return next();
    }

    @Override
    public V nextDup(LockMode lockMode) {
        return next();
    }

    @Override
    public V nextNoDup() {
        return next();
    }

    @Override
    public V nextNoDup(LockMode lockMode) {
        return next();
    }

    @Override
    public V prevDup() {
        return prev();
    }

    @Override
    public V prevDup(LockMode lockMode) {
        return prev();
    }

    @Override
    public V prevNoDup() {
        return prev();
    }

    @Override
    public V prevNoDup(LockMode lockMode) {
        return prev();
    }

    @Override
    public int count() {
        return current() == null ? 0 : 1;
    }

    /**
     * Deletes the entity at the cursor.
     */
    @Override
    public boolean delete() {
        return current() != null && primary.delete(txn, keys.get(at));
    }

    @Override
    public boolean update(V entity) {
        if (current() == null || !entities) {
            return false;
        }
        primary.put(txn, entity);
        return true;
    }

    @Override
    public EntityCursor<V> dup() {
        Cursor<V> dup = new Cursor<V>(primary, txn, keys, entities);
        dup.at = at;
        return dup;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private V next = Cursor.this.next();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public V next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                V current = next;
                next = Cursor.this.next();
                return current;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<V> iterator(LockMode lockMode) {
        return iterator();
    }

    @Override
    public CacheMode getCacheMode() {
        return cacheMode;
    }

    @Override
    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    @Override
    public void close() {
        // Close only moves past the end here. The library's cursor cannot be used after close, but
        // this one can be moved again with first or last.
        at = keys.size();
    }

    private V move(int step) {
        for (at += step; at >= 0 && at < keys.size(); at += step) {
            V value = value(at);
            if (value != null) {
                return value;
            }
        }
        at = Math.max(-1, Math.min(at, keys.size()));
        return null;
    }

    private V value(int index) {
        Object entity = primary.get(txn, keys.get(index), null);
        return (V) (entity == null ? null : entities ? entity : Values.copy(keys.get(index)));
    }

    private final PrimaryIndex<Object, Object> primary;
    private final Transaction txn;
    private final List<Object> keys;
    private final boolean entities;
    private int at = -1;
    private CacheMode cacheMode = CacheMode.DEFAULT;
}
