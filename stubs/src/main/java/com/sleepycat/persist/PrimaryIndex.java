/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.UniqueConstraintException;
import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

/**
 * The entities of one class by primary key, in key order. Each write is undone when its
 * transaction aborts; with no transaction it stands at once.
 */
public class PrimaryIndex<PK, E> {

    PrimaryIndex(EntityStore store, Class<E> type) {
        this.store = store;
        this.type = type;
        for (Field field : Values.fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            } else if (field.isAnnotationPresent(SecondaryKey.class)) {
                secondaryKeys.add(field);
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("No primary key in " + type.getName());
        }
    }

    /**
     * The lock mode is ignored.
     */
    public E get(Transaction txn, PK key, LockMode lockMode) {
        synchronized (store) {
            return key == null ? null : type.cast(Values.object(entities().get(key)));
        }
    }

    /**
     * Stores a copy of the entity, replacing the one of the same key; answers the one replaced.
     */
    public E put(final Transaction txn, E entity) {
        synchronized (store) {
            Object id = Values.read(key, entity);
            String sequence = key.getAnnotation(PrimaryKey.class).sequence();
            // A sequence value is assigned only when the key reads as a Long of 0. An int key of 0
            // or a null key gets none here, unlike the library, which assigns one in those cases
            // too.
            if (!sequence.isEmpty() && id instanceof Long && (Long) id == 0L) {
                id = store.next(sequence, 1);
                Values.write(key, entity, id);
            }
            if (id == null) {
                throw new IllegalArgumentException("The primary key of " + type.getName() + " is null");
            }
            for (Field secondary : secondaryKeys) {
                Object value = Values.read(secondary, entity);
                // Uniqueness is checked only for ONE_TO_ONE keys; the library also treats each
                // value of a ONE_TO_MANY key as unique. A related entity need not exist here,
                // whereas the library checks that the foreign key refers to a stored entity.
                if (value != null && secondary.getAnnotation(SecondaryKey.class).relate() == Relationship.ONE_TO_ONE) {
                    for (Object other : keys(secondary.getName(), value, true, value, true)) {
                        if (!other.equals(id)) {
                            if (txn != null) {
                                txn.invalidate();
                            }
                            throw new UniqueConstraintException(type.getName() + "." + secondary.getName() + " " + value + " is already stored");
                        }
                    }
                }
            }
            final Object stored = Values.copy(id);
            final Object previous = entities().put(stored, Values.raw(entity));
            undo(txn, stored, previous);
            return type.cast(Values.object(previous));
        }
    }

    /**
     * Deletes the entity, and the entities related to it with CASCADE.
     */
    public boolean delete(Transaction txn, PK key) {
        synchronized (store) {
            Object previous = entities().remove(key);
            if (previous == null) {
                return false;
            }
            undo(txn, key, previous);
            for (PrimaryIndex<Object, ?> index : store.indexes()) {
                for (Field secondary : index.secondaryKeys) {
                    SecondaryKey annotation = secondary.getAnnotation(SecondaryKey.class);
                    // Only CASCADE is acted on, and ABORT and NULLIFY are ignored; the library
                    // would refuse the delete or clear the referring key.
                    if (annotation.relatedEntity() == type && annotation.onRelatedEntityDelete() == DeleteAction.CASCADE) {
                        for (Object related : index.keys(secondary.getName(), key, true, key, true)) {
                            index.delete(txn, related);
                        }
                    }
                }
            }
            return true;
        }
    }

    public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
        return entities(txn, null, true, null, true, config);
    }

    public EntityCursor<E> entities(Transaction txn, PK fromKey, boolean fromInclusive, PK toKey, boolean toInclusive, CursorConfig config) {
        synchronized (store) {
            List<Object> keys = new ArrayList<Object>();
            for (Object id : entities().keySet()) {
                if (Values.inRange(id, fromKey, fromInclusive, toKey, toInclusive)) {
                    keys.add(id);
                }
            }
            return new Cursor<E>(this, txn, keys, true);
        }
    }

    /**
     * The primary keys of the entities whose field of that name lies in the range, in the order
     * of the field, then of the primary key.
     */
    List<Object> keys(String keyName, Object from, boolean fromInclusive, Object to, boolean toInclusive) {
        synchronized (store) {
            Field field = null;
            for (Field secondary : secondaryKeys) {
                if (secondary.getName().equals(keyName)) {
                    field = secondary;
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("No secondary key " + keyName + " in " + type.getName());
            }
            final Map<Object, Object> values = new TreeMap<Object, Object>();
            for (Map.Entry<Object, Object> entry : entities().entrySet()) {
                Object value = Values.read(field, Values.object(entry.getValue()));
                if (value != null && Values.inRange(value, from, fromInclusive, to, toInclusive)) {
                    values.put(entry.getKey(), value);
                }
            }
            List<Object> keys = new ArrayList<Object>(values.keySet());
            Collections.sort(keys, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    return Values.compare(values.get(a), values.get(b));
                }
            });
            return keys;
        }
    }

    private void undo(Transaction txn, final Object id, final Object previous) {
        if (txn != null) {
            txn.onAbort(new Runnable() {
                @Override
                public void run() {
                    synchronized (store) {
                        if (previous == null) {
                            entities().remove(id);
                        } else {
                            entities().put(id, previous);
                        }
                    }
                }
            });
        }
    }

    private TreeMap<Object, Object> entities() {
        return store.entities(type.getName());
    }

    private final EntityStore store;
    private final Class<E> type;
    private Field key;
    private final List<Field> secondaryKeys = new ArrayList<Field>();
}
