/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Sequence;

/**
 * The entities of a store, held in memory as copies (taken field by field, so entity classes need
 * not be Serializable), with the named sequences. The store is written to a file in the
 * environment folder when closed, and read back when a store of that name is opened there.
 */
public class EntityStore {

    /**
     * The config is ignored, and a missing file just gives an empty store; the library refuses to
     * open a store that does not exist unless creation is allowed.
     */
    public EntityStore(Environment env, String storeName, StoreConfig config) {
        file = new File(env.getHome(), "entities" + storeName + ".store");
        if (file.isFile()) {
            read();
        }
    }

    public synchronized void close() {
        Map<String, List<Object[]>> saved = new HashMap<String, List<Object[]>>();
        for (Map.Entry<String, TreeMap<Object, Object>> type : data.entrySet()) {
            List<Object[]> entries = new ArrayList<Object[]>();
            for (Map.Entry<Object, Object> entry : type.getValue().entrySet()) {
                entries.add(new Object[] { Values.raw(entry.getKey()), entry.getValue() });
            }
            saved.put(type.getKey(), entries);
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(saved);
                out.writeObject(sequences);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DatabaseException("Cannot write " + file + ": " + e);
        }
    }

    /**
     * primaryKeyClass is never checked against the entity's key field here; the library rejects a
     * mismatch.
     */
    public synchronized <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> primaryKeyClass, Class<E> entityClass) {
        PrimaryIndex<?, ?> index = indexes.get(entityClass.getName());
        if (index == null) {
            index = new PrimaryIndex<PK, E>(this, entityClass);
            indexes.put(entityClass.getName(), index);
        }
        return (PrimaryIndex<PK, E>) index;
    }

    public <SK, PK, E> SecondaryIndex<SK, PK, E> getSecondaryIndex(PrimaryIndex<PK, E> primaryIndex, Class<SK> keyClass, String keyName) {
        return new SecondaryIndex<SK, PK, E>(primaryIndex, keyName);
    }

    public Sequence getSequence(final String name) {
        return new Sequence(new Sequence.Counter() {
            @Override
            public long next(int delta) {
                return EntityStore.this.next(name, delta);
            }
        });
    }

    synchronized long next(String sequence, int delta) {
        Long last = sequences.get(sequence);
        long next = (last == null ? 0 : last) + delta;
        sequences.put(sequence, next);
        return next;
    }

    synchronized TreeMap<Object, Object> entities(String type) {
        TreeMap<Object, Object> entities = data.get(type);
        if (entities == null) {
            entities = new TreeMap<Object, Object>();
            data.put(type, entities);
        }
        return entities;
    }

    synchronized List<PrimaryIndex<Object, ?>> indexes() {
        List<PrimaryIndex<Object, ?>> all = new ArrayList<PrimaryIndex<Object, ?>>();
        for (PrimaryIndex<?, ?> index : indexes.values()) {
            all.add((PrimaryIndex<Object, ?>) index);
        }
        return all;
    }

    private void read() {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                Map<String, List<Object[]>> saved = (Map<String, List<Object[]>>) in.readObject();
                for (Map.Entry<String, List<Object[]>> type : saved.entrySet()) {
                    for (Object[] entry : type.getValue()) {
                        entities(type.getKey()).put(Values.object(entry[0]), entry[1]);
                    }
                }
                sequences.putAll((Map<String, Long>) in.readObject());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DatabaseException("Cannot read " + file + ": " + e);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("Cannot read " + file + ": " + e);
        }
    }

    private final File file;
    private final Map<String, TreeMap<Object, Object>> data = new HashMap<String, TreeMap<Object, Object>>();
    private final HashMap<String, Long> sequences = new HashMap<String, Long>();
    private final Map<String, PrimaryIndex<?, ?>> indexes = new LinkedHashMap<String, PrimaryIndex<?, ?>>();
}
