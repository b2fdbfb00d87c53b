/*
 * A single instance created when the class loads; setup does nothing and isCachingEnabled is fixed
 * at false.
 */
package oracle.dbtools.apex.cache;

/**
 * The cache of downloaded files. Nothing reads cached files, so none are written: caching is off.
 */
public class CacheManager {

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public static void setup() {
    }

    public boolean isCachingEnabled() {
        return false;
    }

    /**
     * Private, so INSTANCE is the only object.
     */
    private CacheManager() {
    }

    private static final CacheManager INSTANCE = new CacheManager();
}
