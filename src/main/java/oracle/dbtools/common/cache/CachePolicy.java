/*
 * Returned by AssociativeArrayCache.policy; it sets how far apart full reloads are.
 */
package oracle.dbtools.common.cache;

/**
 * How often a cache is reloaded as a whole.
 */
public interface CachePolicy {

	long fullRefreshInterval();
}
