/*
 * Collects microdata while a document is scanned in order. enter and exit must be called in
 * nesting order. The open list is a stack whose top is the item that text, timestamp and uri add
 * properties to. Items land either in the top-level list or as ITEM values of the enclosing item.
 */
package oracle.dbtools.rt.microdata;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the microdata items of a document as its elements are read: items entered and exited,
 * and the properties of the current item. An item with property names is a property of the item
 * around it, else a top-level item. URLs are resolved against the document's base.
 */
public final class MicrodataBuilder {

    public enum Kind {
        ITEM, TEXT, TIMESTAMP, URI
    }

    /**
     * An item: its type, its id and its properties by name, in document order.
     */
    public static final class MicrodataItem {

        public String type() {
            return type;
        }

        public String id() {
            return id;
        }

        public Iterable<String> propertyNames() {
            return properties.keySet();
        }

        public MicrodataValue value(String property) {
            return properties.get(property);
        }

        /**
         * Creates the value on the first use of a name, which fixes its kind; later values of that
         * name join the same value whatever their kind.
         */
        private MicrodataValue property(String name, Kind kind) {
            MicrodataValue value = properties.get(name);
            if (value == null) {
                value = new MicrodataValue(kind);
                properties.put(name, value);
            }
            return value;
        }

        private MicrodataItem(String type, String id) {
            this.type = type;
            this.id = id;
        }

        private final String type;
        private final String id;
        private final Map<String, MicrodataValue> properties = new LinkedHashMap<String, MicrodataValue>();
    }

    /**
     * The values of a property: texts (of TEXT, TIMESTAMP or URI) or items, of the kind of its
     * first value.
     */
    public static final class MicrodataValue {

        public Kind kind() {
            return kind;
        }

        public Iterable<String> values() {
            return values;
        }

        public Iterable<MicrodataItem> items() {
            return items;
        }

        private MicrodataValue(Kind kind) {
            this.kind = kind;
        }

        private final Kind kind;
        private final List<String> values = new ArrayList<String>();
        private final List<MicrodataItem> items = new ArrayList<MicrodataItem>();
    }

    public static MicrodataBuilder microdata(URI base) {
        return new MicrodataBuilder(base);
    }

    public void enter(String type, String id, String... names) {
        // The id is resolved like a URL, so a relative id is made absolute against the base.
        MicrodataItem item = new MicrodataItem(type, id == null ? null : resolve(id));
        // With no open item or a null names array the item is top-level; otherwise it is added
        // under each name, so one item can fill several properties.
        if (open.isEmpty() || names == null) {
            items.add(item);
        } else {
            for (String name : names) {
                open.peek().property(name, Kind.ITEM).items.add(item);
            }
        }
        // Pushed in every case, so the next exit() always matches this enter().
        open.push(item);
    }

    public void exit() {
        // LinkedList.pop throws NoSuchElementException when more exits than enters are made.
        open.pop();
    }

    public void text(String value, String... names) {
        property(Kind.TEXT, value, names);
    }

    public void timestamp(String value, String... names) {
        property(Kind.TIMESTAMP, value, names);
    }

    public void uri(String value, String... names) {
        // Only URI values are resolved against the base; text and timestamps are stored as given.
        property(Kind.URI, resolve(value), names);
    }

    public Iterable<MicrodataItem> items() {
        return items;
    }

    /**
     * A property outside any item is left out.
     */
    private void property(Kind kind, String value, String... names) {
        if (!open.isEmpty() && names != null) {
            for (String name : names) {
                open.peek().property(name, kind).values.add(value);
            }
        }
    }

    private String resolve(String value) {
        try {
            // The value is trimmed before resolving, so " c " against a base whose path is /a/b
            // resolves to /a/c; with no base the value is kept as it is, untrimmed.
            return base == null ? value : base.resolve(value.trim()).toString();
        } catch (IllegalArgumentException e) {
            // A value that URI.resolve rejects is kept unchanged rather than failing the scan.
            return value;
        }
    }

    private MicrodataBuilder(URI base) {
        this.base = base;
    }

    private final URI base;
    private final List<MicrodataItem> items = new ArrayList<MicrodataItem>();
    private final LinkedList<MicrodataItem> open = new LinkedList<MicrodataItem>();
}
