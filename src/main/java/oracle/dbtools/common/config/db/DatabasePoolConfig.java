/*
 * Finds the pool for a request's context path and URI through one shared instance and one shared
 * PoolMaps. Each lookup first compares the mapping file's modification time with the time PoolMaps
 * last recorded. When the file is newer, it refills PoolMaps through a builder from the mappings
 * UrlMappings reads, and only then scans them in order.
 */
package oracle.dbtools.common.config.db;

import java.io.File;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.file.ConfigurationFolder;

/**
 * Finds the pool that serves a request: the first mapping of url-mapping.xml that the request
 * fits, in the order of PoolMaps, or else the "apex" configuration for the whole context. The
 * file is read again when it has changed.
 */
public class DatabasePoolConfig {

    public static DatabasePoolConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Null when no pool serves the request.
     *
     * @throws InvalidBaseException when the request names a mapped base without its trailing
     *             slash.
     */
    public PoolMap getPoolInfo(String contextPath, String uri) {
        File file = new File(ConfigurationFolder.INSTANCE.getFolder(), UrlMappings.POOL_CONFIG_FILE);
        // File.lastModified gives 0 for a missing file, so in that case the mappings are rebuilt
        // only if lastVersioned is below 0.
        if (file.lastModified() > pools.lastVersioned()) {
            PoolMaps.Builder builder = pools.acquireBuilder();
            try {
                // Cleared first so the rebuilt set holds only the mappings now in the file, not
                // those registered before.
                builder.clear();
                UrlMappings.urlMappings().register(builder);
                builder.build();
            } finally {
                // Released in finally so a failed read or build still gives the builder back.
                builder.release();
            }
        }
        for (PoolMap map : pools) {
            if (map.matches(contextPath, uri)) {
                return map;
            }
        }
        if (ConfigurationsProvider.INSTANCE.exists(DatabaseConstants.APPLICATION_NAME)) {
            return DEFAULT_MAP;
        }
        return null;
    }

    PoolMaps pools() {
        return pools;
    }

    private DatabasePoolConfig() {
    }

    private final PoolMaps pools = new PoolMaps();

    private static final PoolMap DEFAULT_MAP = new PoolMap("", DatabaseConstants.APPLICATION_NAME, null, null, PoolMapType.BASE_PATH, -1);

    private static final DatabasePoolConfig INSTANCE = new DatabasePoolConfig();
}
