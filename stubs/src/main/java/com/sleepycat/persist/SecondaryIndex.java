/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.util.List;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

/**
 * Entities by the value of one of their fields, in the order of that value, then of the primary
 * key. An entity whose field is null is not indexed.
 */
public class SecondaryIndex<SK, PK, E> {

    /**
     * CursorConfig arguments are ignored throughout this stub, unlike Berkeley DB, where they set
     * the isolation of the cursor that is opened.
     */
    SecondaryIndex(PrimaryIndex<PK, E> primary, String keyName) {
        this.primary = primary;
        this.keyName = keyName;
    }

    /**
     * The entity of the lowest primary key with this key value.
     */
    public E get(Transaction txn, SK key, LockMode lockMode) {
        List<Object> keys = primary.keys(keyName, key, true, key, true);
        return keys.isEmpty() ? null : primary.get(txn, (PK) keys.get(0), lockMode);
    }

    public EntityIndex<PK, E> subIndex(final SK key) {
        return new EntityIndex<PK, E>() {
            @Override
            public EntityCursor<PK> keys(Transaction txn, CursorConfig config) {
                return new Cursor<PK>(primary, txn, primary.keys(keyName, key, true, key, true), false);
            }

            @Override
            public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
                return new Cursor<E>(primary, txn, primary.keys(keyName, key, true, key, true), true);
            }
        };
    }

    /**
     * The entities whose key value lies in the range; a null bound leaves that end open.
     */
    public EntityCursor<E> entities(Transaction txn, SK fromKey, boolean fromInclusive, SK toKey, boolean toInclusive, CursorConfig config) {
        return new Cursor<E>(primary, txn, primary.keys(keyName, fromKey, fromInclusive, toKey, toInclusive), true);
    }

    private final PrimaryIndex<PK, E> primary;
    private final String keyName;
}
