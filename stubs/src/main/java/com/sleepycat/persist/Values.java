/*
 * Stand-in for the Berkeley DB Java Edition API (not the maker's code): written from what this
 * program calls, keeping entities in memory as the stand-in EntityStore describes.
 */
package com.sleepycat.persist;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies of stored values: an entity is taken apart field by field (of its class and its
 * superclasses) into a Serializable form, and built again from it. Values of java.* classes
 * other than arrays, collections and maps are kept as they are.
 */
final class Values {

    /**
     * Reads give back a new object built by reflection from a Serializable form held in memory,
     * not one decoded from bytes stored in a database environment as Berkeley DB does. Each nested
     * entity, array, collection and map is rebuilt too.
     */
    static Object copy(Object value) {
        return object(raw(value));
    }

    static Object raw(Object value) {
        if (value == null || value instanceof Raw) {
            return value;
        }
        Class<?> type = value.getClass();
        if (value instanceof Enum) {
            return new Raw(ENUM, ((Enum<?>) value).getDeclaringClass().getName(), ((Enum<?>) value).name());
        } else if (type.isArray()) {
            int length = Array.getLength(value);
            if (type.getComponentType().isPrimitive()) {
                Object copy = Array.newInstance(type.getComponentType(), length);
                System.arraycopy(value, 0, copy, 0, length);
                return copy;
            }
            Object[] items = new Object[length];
            for (int i = 0; i < length; i++) {
                items[i] = raw(Array.get(value, i));
            }
            return new Raw(ARRAY, type.getComponentType().getName(), items);
        } else if (value instanceof Collection) {
            List<Object> items = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                items.add(raw(item));
            }
            return new Raw(COLLECTION, type.getName(), items.toArray());
        } else if (value instanceof Map) {
            List<Object> items = new ArrayList<Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                items.add(raw(entry.getKey()));
                items.add(raw(entry.getValue()));
            }
            return new Raw(MAP, type.getName(), items.toArray());
        } else if (type.getName().startsWith("java.")) {
            return value;
        }
        List<Object> items = new ArrayList<Object>();
        for (Field field : fields(type)) {
            items.add(field.getDeclaringClass().getName() + "#" + field.getName());
            items.add(raw(read(field, value)));
        }
        return new Raw(OBJECT, type.getName(), items.toArray());
    }

    static Object object(Object stored) {
        if (!(stored instanceof Raw)) {
            return stored != null && stored.getClass().isArray() ? raw(stored) : stored;
        }
        Raw raw = (Raw) stored;
        try {
            Class<?> type = load(raw.type);
            switch (raw.kind) {
            case ENUM:
                return Enum.valueOf((Class) type, (String) raw.items[0]);
            case ARRAY:
                Object array = Array.newInstance(type, raw.items.length);
                for (int i = 0; i < raw.items.length; i++) {
                    Array.set(array, i, object(raw.items[i]));
                }
                return array;
            // A collection or map is rebuilt as its own class when that class has a no-argument
            // constructor. Otherwise a set comes back as a LinkedHashSet, another collection as an
            // ArrayList, and a map as a LinkedHashMap.
            case COLLECTION:
                Collection<Object> collection = (Collection<Object>) instance(type,
                        Set.class.isAssignableFrom(type) ? LinkedHashSet.class : ArrayList.class);
                for (Object item : raw.items) {
                    collection.add(object(item));
                }
                return collection;
            case MAP:
                Map<Object, Object> map = (Map<Object, Object>) instance(type, LinkedHashMap.class);
                for (int i = 0; i < raw.items.length; i += 2) {
                    map.put(object(raw.items[i]), object(raw.items[i + 1]));
                }
                return map;
            default:
                // A plain object is built with its no-argument constructor, and no other. Its
                // stored fields are then set one by one, found again by the declaring class and
                // field name saved in raw.
                Object object = instance(type, null);
                for (int i = 0; i < raw.items.length; i += 2) {
                    String[] name = ((String) raw.items[i]).split("#");
                    Field field = load(name[0]).getDeclaredField(name[1]);
                    write(field, object, object(raw.items[i + 1]));
                }
                return object;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build a stored " + raw.type + ": " + e, e);
        }
    }

    /**
     * The stored fields of a class and its superclasses: neither static nor transient.
     */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * Whether the value lies between the bounds; a null bound leaves that end open.
     */
    static boolean inRange(Object value, Object from, boolean fromInclusive, Object to, boolean toInclusive) {
        if (from != null) {
            int c = compare(value, from);
            if (c < 0 || (c == 0 && !fromInclusive)) {
                return false;
            }
        }
        if (to != null) {
            int c = compare(value, to);
            if (c > 0 || (c == 0 && !toInclusive)) {
                return false;
            }
        }
        return true;
    }

    private static Object instance(Class<?> type, Class<?> otherwise) throws ReflectiveOperationException {
        Constructor<?> constructor;
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (RuntimeException e) {
            constructor = otherwise.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            if (otherwise == null) {
                throw e;
            }
            constructor = otherwise.getDeclaredConstructor();
        }
        return constructor.newInstance();
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, false, Values.class.getClassLoader());
    }

    private static final class Raw implements Serializable {

        Raw(char kind, String type, Object... items) {
            this.kind = kind;
            this.type = type;
            this.items = items;
        }

        private final char kind;
        private final String type;
        private final Object[] items;
        private static final long serialVersionUID = 1L;
    }

    private static final char ENUM = 'E';
    private static final char ARRAY = 'A';
    private static final char COLLECTION = 'C';
    private static final char MAP = 'M';
    private static final char OBJECT = 'O';

    private Values() {
    }
}
