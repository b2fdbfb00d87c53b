/*
 * Holds the fields of one mapping and copies them, unchanged and in the same order, into a
 * PoolMaps builder when the pool list is rebuilt.
 */
package oracle.dbtools.common.config.db;

/**
 * One mapping of url-mapping.xml: requests that fit the pattern go to the database pool.
 */
public final class UrlMapping {

    static UrlMapping urlMapping(String pattern, String database, String schema, String serviceName, PoolMapType type, long updated) {
        return new UrlMapping(pattern, database, schema, serviceName, type, updated);
    }

    void register(PoolMaps.Builder builder) {
        // Nothing is checked here; a null or empty pattern is passed to the builder as it is.
        builder.addMap(pattern, database, schema, serviceName, type, updated);
    }

    private UrlMapping(String pattern, String database, String schema, String serviceName, PoolMapType type, long updated) {
        this.pattern = pattern;
        this.database = database;
        this.schema = schema;
        this.serviceName = serviceName;
        this.type = type;
        this.updated = updated;
    }

    final String pattern;
    final String database;
    final String schema;
    final String serviceName;
    final PoolMapType type;
    final long updated;
}
